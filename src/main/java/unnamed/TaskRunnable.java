/*
 * Packs several deferred callbacks into one Runnable, and kind picks the branch that run takes.
 * target, generation, requestId, payload and data carry different values for each kind. Each
 * branch first checks that the generation or epoch values captured at creation still match the
 * target's current ones, so a result that arrives after the state has moved on is dropped. Kinds 0
 * and 1 cast the target to ProductKnowledgeUi, and every other kind casts it to SessionService.
 */
package unnamed;

import android.media.AudioRecord;

import com.dorneto.livetranslator.SessionService;

import java.util.Iterator;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
	public final int kind;
	public final Object target;
	public final long generation;
	public final Object payload;
	public final Object data;
	public final long requestId;

	/**
	 * Always builds kind 3: the exception goes in data, the account key in payload, and requestId
	 * is later compared with sessionEpoch.
	 */
	public TaskRunnable(
			final SessionService outer,
			final Exception error,
			final long generation,
			final String accountKey,
			final long requestId
	) {
		this.kind = 3;
		this.target = outer;
		this.data = error;
		this.generation = generation;
		this.payload = accountKey;
		this.requestId = requestId;
	}

	public TaskRunnable (
			final SessionService outer,
			final long generation,
			final long requestId,
			final Object payload,
			final Object data,
			final int kind
	) {
		this.kind = kind;
		this.target = outer;
		this.generation = generation;
		this.requestId = requestId;
		this.payload = payload;
		this.data = data;
	}

	public TaskRunnable(
			final ProductKnowledgeUi outer,
			final long generation,
			final String payload,
			final long requestId,
			final Object data,
			final int kind
	) {
		this.kind = kind;
		this.target = outer;
		this.generation = generation;
		this.payload = payload;
		this.requestId = requestId;
		this.data = data;
	}

	@Override
	public void run() {
		switch (this.kind) {
			case 0: {
				final ProductKnowledgeUi outer = (ProductKnowledgeUi) this.target;
				final long generation = this.generation;
				final String requestId = (String) this.payload;
				final long account = this.requestId;
				final JSONObject epoch = (JSONObject) this.data;
				// Only the current generation clears busy; the import prompt then appears only if
				// the payload still equals the session's account key.
				if (generation != outer.generation) {
					return;
				} else {
					outer.busy = false;
					if (!requestId.equals(outer.session.accountKey())) return;
					// The dialog warns that importing replaces the entry list, leaves all new
					// entries pending approval, keeps existing candidates and suggests exporting a
					// backup first; confirming runs ProductReviewTask with the captured id and
					// JSON.
					outer.confirm(
							"导入词库",
							"将替换当前词条列表。新导入词条全部待审批，现有候选保留。建议先导出备份。",
							new ProductReviewTask(outer, account, epoch, 0));
					return;
				}
			}
			case 1: {
				final ProductKnowledgeUi outer = (ProductKnowledgeUi) this.target;
				final long generation = this.generation;
				final String accountKey = (String) this.payload;
				final long requestId = this.requestId;
				final Recommendation account = (Recommendation) this.data;
				// Same staleness check as kind 0; a matching account key runs the candidate task
				// through runGuarded.
				if (generation == outer.generation) {
					outer.busy = false;
					if (accountKey.equals(outer.session.accountKey())) {
						outer.runGuarded(new CandidateTask(outer, requestId, account, 0));
					}
				}
				return;
			}
			case 2: {
				final SessionService service = (SessionService) this.target;
				final long sessionEpoch = this.generation;
				final long audioEpoch = this.requestId;
				final AudioRecord audioRecord = (AudioRecord) this.payload;
				final AudioQualityReport report = (AudioQualityReport) this.data;
				// Acts only while the same session, connection epoch and AudioRecord instance are
				// live and capture is running and not stopping; a signal fault restarts the
				// microphone, otherwise status is republished.
				if (!service.destroyed
						&& service.sessionEpoch == sessionEpoch
						&& service.connectionEpoch == audioEpoch
						&& service.audioRecord == audioRecord
						&& service.capturing
						&& !service.stopping) {
					if (report.hasSignalFault) {
						service.restartMicrophone(sessionEpoch, audioEpoch);
					} else {
						service.publishStatus();
					}
				}
				return;
			}
			case 3: {
				final SessionService service = (SessionService) this.target;
				final Exception exception = (Exception) this.data;
				final long contextGeneration = this.generation;
				final String expectedAccountKey = (String) this.payload;
				final long generation = this.requestId;
				// handleRevoked runs first, and a true result ends the branch; otherwise the
				// session stops only if requestId still equals sessionEpoch.
				if (!service.destroyed
						&& !service.handleRevoked(exception, contextGeneration, expectedAccountKey)
						&& service.sessionEpoch == generation) {
					service.stopSession(
							SessionService.membershipErrorMessage(exception));
				}
				return;
			}
			default: {
				final SessionService service = (SessionService) this.target;
				final long authGeneration = this.generation;
				final long resetCount = this.requestId;
				final String sourceAccountKey = (String) this.payload;
				final CommentEvent comment = (CommentEvent) this.data;
				// A destroyed service, a changed chat or auth generation, or a missing account or
				// chat client drops the comment.
				if (service.destroyed
						|| service.chatGeneration != authGeneration
						|| service.authEpoch != resetCount
						|| service.account == null
						|| service.chatClient == null) {
					return;
				}

				final ReconnectingSession chat = service.chatClient;
				boolean started;
				// started is read under the chat client's lock.
				synchronized (chat) {
					started = chat.started;
				}
				// Only comments from the room that the started chat client currently reports are
				// handled; an empty room key is ignored.
				if (started && !sourceAccountKey.isEmpty()
						&& sourceAccountKey.equals(service.chatClient.getRoomId())) {
					// A different room recorded earlier means the room changed: state is cleared,
					// the user is told to reconnect the public chat, and the comment is dropped.
					if (!service.chatRoomId.isEmpty()
							&& !service.chatRoomId.equals(sourceAccountKey)) {
						service.clearState();
						service.status.message = "直播间已变化，请重新连接公屏后操作";
						service.publishStatus();
						return;
					}

					service.chatRoomId = sourceAccountKey;
					try {
						String messageId = ReconnectingSession.buildLocalId(
								comment.eventId,
								ReconnectingSession.displayNameOf(comment),
								comment.text,
								new Callback());
						JSONObject payload = new JSONObject()
								.put("sourceMessageId", messageId)
								.put("text", comment.text);
						// Category and question are added only when classification reports
						// "matched".
						QuestionResult classification = QuestionClassifier.classify(comment.text);
						if ("matched".equals(classification.status)) {
							payload.put("category", classification.categoryId)
									.put("question", classification.categoryLabel);
						}

						// Comments that checkEvent rejects leave the store and status unchanged.
						if (service.checkEvent(payload).allowed) {
							// drop the oldest comment that is not the pending line
							if (service.comments.size() >= 120) {
								// Keeps at most 120 comments by removing the first key in
								// iteration order that is not pendingLine; if all keys equal it,
								// nothing is removed.
								final Iterator<String> iterator = service.comments.keySet().iterator();

								while (true) {
									if (!iterator.hasNext()) break;

									if (!iterator.next().equals(service.pendingLine)) {
										iterator.remove();
										break;
									}
								}
							}

							// A new entry starts with an empty translation and a "translating…"
							// state until translateComment fills it in.
							service.comments.put(
									messageId,
									new JSONObject()
											.put("id", messageId)
											.put("viewer", ReconnectingSession.displayNameOf(comment))
											.put("text", comment.text)
											.put("translation", "")
											.put("translationState", "正在翻译…")
											.put("roomId", sourceAccountKey));
							service.translateComment(messageId, null);
							service.handleComment(
									messageId,
									ReconnectingSession.displayNameOf(comment),
									comment.text,
									sourceAccountKey);
							service.publishStatus();
						}
					} catch (Exception ignored) {
						service.status.message = "公屏评论格式无法处理";
						service.publishStatus();
					}
				}
				return;
			}
		}
	}
}
