/*
 * Turns an extracted product-data result into one pending review draft, then checks the operator's
 * edited version of that draft and turns it into import entries. createPendingDraft must run
 * first. It checks the source metadata, turns each extracted product's attributes and raw price
 * and inventory text into knowledge items marked as file imports, and stores the draft in the
 * pendingDraft slot. confirmDraft then accepts edited products only for that draft's id, operator
 * and version. It rewrites each item's provenance, enforces size, key and format limits on every
 * entry, and attaches a copy of the source metadata. The static helpers do the key whitelisting,
 * length and credential checks, and build the source reference strings both phases use.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDraftImporter {
	/**
	 * Top-level keys an edited product may carry in confirmDraft; the first entry with any other
	 * key stops the confirmation.
	 */
	public static final Set<String> allowedProductFields=Set.of("id", "sku", "name", "aliases", "category", "summary", "terms", "knowledgeItems", "outwardPhrases", "price", "inventory");

	/**
	 * Source metadata keys that checkSourceMeta requires; each must be non-blank after trimming
	 * and at most 160 characters.
	 */
	public static final String[] sourceFields={"sourceId", "sourceSystem", "sourceVersion", "observedAt"};

	/**
	 * Applied with find() to JSON keys, so a match anywhere inside a key counts. The
	 * case-insensitive alternatives allow one optional separator character, so "apiKey", "api_key"
	 * and "x-client-secret" all match, as do keys containing any of the three CJK words.
	 */
	public static final Pattern credentialKeyPattern=Pattern.compile("(?i)(api.?key|access.?key|access.?token|secret|password|authorization|bearer|cookie|session.?id|private.?key|client.?secret)|密码|密钥|凭据");

	/**
	 * Applied to string values: a Bearer token, a credential-like name followed by ':' or '=' and
	 * a non-space value, or one of three CJK words followed by an ASCII or full-width colon. For
	 * example, "password=abc" matches while "password" alone does not.
	 */
	public static final Pattern credentialTextPattern=Pattern.compile("(?i)\\bBearer\\s+[A-Za-z0-9._~+/-]+=*|(api[_ -]?key|access[_ -]?(key|token)|client[_ -]?secret|password|authorization|cookie|private[_ -]?key)\\s*[:=]\\s*\\S+|(密码|密钥|凭据)[:：]\\s*\\S+");

	/**
	 * Single draft slot: createPendingDraft refuses to start while it is non-null, and
	 * confirmDraft only acts on the draft stored here.
	 */
	public PendingDraft pendingDraft;

	/**
	 * Run by confirmDraft once the draft id, operator and version have matched, before any edited
	 * product is processed.
	 */
	public final SessionRunnable draftGuard;

	public ProductDraftImporter(SessionRunnable r1) {
		this.draftGuard=r1;
	}

	/**
	 * Throws IllegalArgumentException for the first key not in the given set, with the path and
	 * key at the start of the message; an empty object always passes.
	 */
	public static void checkKeysAllowed(JSONObject jsonObject, Set set, String string) {
		String key;
		Iterator<String> iterator=jsonObject.keys();
		while(iterator.hasNext()) {
			key=iterator.next();
			if(!set.contains(key)) {
				throw new IllegalArgumentException(""+string+"."+key+" 不在标准导入白名单中");
			}
		}
	}

	/**
	 * Null is treated as empty. A value within the limit is then scanned with
	 * credentialTextPattern, while a longer one is reported as over the limit without being
	 * scanned. With a limit of 80, an 81-character id fails for length, and an 80-character one
	 * fails only if the pattern matches.
	 */
	public static void checkLength(int i, String string, String string2) {
		if(string==null) {
			string="";
		}
		if(string.length()<=i) {
			if(credentialTextPattern.matcher(string).find()) {
				RequestHandler2.failIllegalArgument(""+string2.concat(" 疑似包含凭证，已拒绝读取"));
			}
		}else {
			RequestHandler2.failIllegalArgument(""+string2.concat(" 超过上限"));
		}
	}

	/**
	 * Walks a JSON value depth-first, building a path such as "entries[0].terms[1].targetText" for
	 * messages. Keys are tested against credentialKeyPattern before their values are entered,
	 * strings are tested against credentialTextPattern, and numbers, booleans and nulls are not
	 * checked.
	 */
	public static void scanForCredentials(Object obj, String string) {
		String key;
		JSONObject jsonObject;
		JSONArray jsonArray;
		if(obj instanceof String) {
			if(credentialTextPattern.matcher((String)obj).find()) {
				RequestHandler2.failIllegalArgument(""+string.concat(" 疑似包含凭证，已拒绝读取"));
			}
		}else {
			String strConcat;
			if(obj instanceof JSONObject) {
				jsonObject=(JSONObject)obj;
				Iterator<String> iterator=jsonObject.keys();
				while(iterator.hasNext()) {
					key=iterator.next();
					// A matching key is rejected by its name alone, without inspecting its value.
					if(credentialKeyPattern.matcher(key).find()) {
						throw new IllegalArgumentException(""+string+"."+key+" 是禁止的凭证字段");
					}
					strConcat=""+string+"."+key;
					Object objOpt=jsonObject.opt(key);
					scanForCredentials(objOpt, strConcat);
				}
			}else if(obj instanceof JSONArray) {
				jsonArray=(JSONArray)obj;
				for(int i2=0;i2<jsonArray.length();i2++) {
					scanForCredentials(jsonArray.opt(i2), ""+string+"["+i2+"]");
				}
			}
		}
	}

	/**
	 * Produces "sourceId; labels", where labels come from the entries in the second array whose id
	 * occurs in the first array, joined by "; ". The result is cut to 240 characters, the same
	 * limit confirmDraft enforces on a knowledge item's sourceReference.
	 */
	public static String buildSourceReference(JSONObject obj, JSONArray array, JSONArray array2) {
		// The linked set drops duplicate labels but keeps first-seen order: ids ["a","b"] whose
		// entries both carry label "Sheet 1" give just "Sheet 1".
		LinkedHashSet<String> linkedHashSet=new LinkedHashSet<>();
		if(array!=null) {
			for(int i=0;i<array.length();i++) {
				String strOptString=array.optString(i);
				// Empty ids are skipped, and when either array is null no label is collected. That
				// is why confirmDraft, which passes null ids, always gets the fallback label.
				if(!strOptString.isEmpty()&&array2!=null) {
					for(int i2=0;i2<array2.length();i2++) {
						JSONObject jsonObjectOptJSONObject=array2.optJSONObject(i2);
						String str=strOptString;
						if(str.equals(jsonObjectOptJSONObject!=null?jsonObjectOptJSONObject.optString("id"):null)) {
							if(!jsonObjectOptJSONObject.optString("label").isEmpty()) {
								linkedHashSet.add(jsonObjectOptJSONObject.optString("label"));
							}
						}
					}
				}
			}
		}
		// When no label is found, a fixed fallback label is used, so source id "S1" yields "S1; "
		// followed by that label.
		String strJoin=linkedHashSet.isEmpty()?"人工核对":String.join("; ", linkedHashSet);
		StringBuilder stringBuilderAppend;
		StringBuilder sb=new StringBuilder();
		stringBuilderAppend=sb.append(obj.optString("sourceId"));
		stringBuilderAppend.append("; ");
		StringBuilder stringBuilderAppend2=stringBuilderAppend.append(strJoin);
		String strSb=stringBuilderAppend2.toString();
		if(stringBuilderAppend2.length()>240) {
			strSb=stringBuilderAppend2.substring(0, 240);
		}
		return strSb;
	}

	/**
	 * Checks each field in sourceFields, reports the first invalid one and then stops; a null
	 * object is reported as missing source information.
	 */
	public static void checkSourceMeta(JSONObject jsonObject) {
		if(jsonObject!=null) {
			for(String str:sourceFields) {
				String strTrim=jsonObject.optString(str, "").trim();
				if(strTrim.isEmpty()||strTrim.length()>160) {
					RequestHandler2.failIllegalArgument(AppUtil.concatThreeStrings("来源字段 ", str, " 无效"));
					break;
				}
			}
			return;
		}
		RequestHandler2.failIllegalArgument("导入文件缺少来源信息");
	}

	/**
	 * Builds the review draft from the extracted result's "products" array, the source label list,
	 * the source metadata, an operator id and a version, and stores it as the pending draft.
	 */
	public final PendingDraft createPendingDraft(JSONObject jsonObject, JSONArray array, JSONObject obj, String str, int i) throws JSONException {
		JSONArray referenceableList;
		JSONArray jSONArray2;
		String[][] strArr;
		// Only one draft may be under review at a time; a second call while one is pending is
		// reported as an illegal state.
		if(this.pendingDraft==null) {
			checkSourceMeta(obj);
			if(jsonObject==null) {
				referenceableList=null;
			}else {
				referenceableList=jsonObject.optJSONArray("products");
			}
			// A missing array or more than 500 products is rejected. An empty array passes and
			// ends up with one blank product below.
			if(referenceableList==null||referenceableList.length()>500) {
				RequestHandler2.failIllegalArgument("整理结果商品数量无效或超过 500 个");
				return null;
			}
			ArrayList arrayList=new ArrayList();
			for(int i3=0;i3<referenceableList.length();i3++) {
				JSONObject jsonObjectOptJSONObject=referenceableList.optJSONObject(i3);
				if(jsonObjectOptJSONObject!=null) {
					// The product-level source ids are the default for attributes that carry none
					// of their own.
					JSONArray jSONArrayOptJSONArray=jsonObjectOptJSONObject.optJSONArray("sourceIds");
					JSONArray jSONArray4=new JSONArray();
					JSONArray jSONArrayOptJSONArray2=jsonObjectOptJSONObject.optJSONArray("attributes");
					if(jSONArrayOptJSONArray2!=null) {
						for(int i4=0;i4<jSONArrayOptJSONArray2.length();i4++) {
							JSONObject jsonObjectOptJSONObject2=jSONArrayOptJSONArray2.optJSONObject(i4);
							if(jsonObjectOptJSONObject2!=null) {
								String strOptString=jsonObjectOptJSONObject2.optString("label");
								String strOptString2=jsonObjectOptJSONObject2.optString("value");
								JSONObject objPut=new JSONObject().put("label", strOptString).put("value", strOptString2);
								// An attribute with a sourceIds key keeps its own value even when
								// that value is not an array. In that case optJSONArray gives null
								// and the item's reference falls back to the fixed label.
								if(jsonObjectOptJSONObject2.has("sourceIds")) {
									jSONArray2=jsonObjectOptJSONObject2.optJSONArray("sourceIds");
								}else {
									jSONArray2=jSONArrayOptJSONArray;
								}
								jSONArray4.put(objPut.put("ids", jSONArray2));
							}
						}
					}
					// Raw price and inventory text are kept only as knowledge items awaiting
					// review, linked to the product's source ids, and are skipped when empty.
					strArr=new String[][]{new String[]{"原文价格（待核对）", jsonObjectOptJSONObject.optString("priceText")}, new String[]{"原文库存（待核对）", jsonObjectOptJSONObject.optString("inventoryText")}};
					for(int i5=0;i5<2;i5++) {
						String[] strArr3=strArr[i5];
						if(!strArr3[1].isEmpty()) {
							jSONArray4.put(new JSONObject().put("label", strArr3[0]).put("value", strArr3[1]).put("ids", jSONArrayOptJSONArray));
						}
					}
					JSONArray jSONArray5=new JSONArray();
					for(int i6=0;i6<jSONArray4.length();i6++) {
						JSONObject obj3=jSONArray4.optJSONObject(i6);
						if(obj3!=null) {
							String strOptString3=obj3.optString("label", "商品资料");
							// Each item is marked as a file import. Its reference is built from
							// its ids and the source labels, and its observation time comes from
							// the source metadata.
							jSONArray5.put(new JSONObject().put("category", strOptString3).put("text", obj3.optString("value")).put("sourceType", "file-import").put("sourceReference", buildSourceReference(obj, obj3.optJSONArray("ids"), array)).put("observedAt", obj.optString("observedAt")));
						}
					}
					JSONObject jSONObjectPut=new JSONObject().put("sku", jsonObjectOptJSONObject.optString("sku")).put("name", jsonObjectOptJSONObject.optString("name")).put("category", jsonObjectOptJSONObject.optString("category")).put("summary", jsonObjectOptJSONObject.optString("summary")).put("aliases", new JSONArray()).put("terms", new JSONArray()).put("outwardPhrases", new JSONArray());
					// Price and inventory start as JSON null, so nothing extracted from the file
					// takes effect as structured data until an operator supplies it.
					Object nullValue=JSONObject.NULL;
					arrayList.add(jSONObjectPut.put("price", nullValue).put("inventory", nullValue).put("knowledgeItems", jSONArray5));
				}
			}
			// Guarantees the draft holds at least one product, so a file with no usable products
			// still gives the operator a blank product to fill in.
			if(arrayList.isEmpty()) {
				JSONObject jSONObjectPut6=new JSONObject().put("sku", "").put("name", "").put("category", "").put("summary", "").put("aliases", new JSONArray()).put("terms", new JSONArray()).put("outwardPhrases", new JSONArray());
				Object nullValue=JSONObject.NULL;
				arrayList.add(jSONObjectPut6.put("price", nullValue).put("inventory", nullValue).put("knowledgeItems", new JSONArray()));
			}
			ArrayList arrayList3=new ArrayList();
			arrayList3.add("资料识别结果必须对照原文核对；缺失商品编号请人工填写，价格和库存不会自动生效");
			// The draft id is a random UUID that the caller must pass back to confirmDraft; the
			// notice list holds one fixed review message.
			PendingDraft pendingDraft=new PendingDraft(UUID.randomUUID().toString(), str, i, arrayList, obj, array, arrayList3);
			this.pendingDraft=pendingDraft;
			return pendingDraft;
		}
		RequestHandler2.failIllegalState("已有商品资料正在核对，请等待或取消");
		return null;
	}

	/**
	 * Accepts the edited products for the pending draft and returns them as checked entries
	 * wrapped in a SampleWindow. The draft id, operator and version must all match what
	 * createPendingDraft stored.
	 */
	public final SampleWindow confirmDraft(String str, String str2, int i, JSONArray jSONArray, Reviewer reviewer) throws JSONException {
		PendingDraft pendingDraft6=this.pendingDraft;
		// A null slot or a different draft id falls through to the cancelled-or-expired message at
		// the end.
		if(pendingDraft6!=null&&pendingDraft6.draftId.equals(str)) {
			if(!this.pendingDraft.operatorId.equals(str2)) {
				RequestHandler2.failIllegalArgument("审核操作人必须与文件选择操作人一致");
				return null;
			}
			// A version different from the one recorded at creation means the product data
			// changed, and the operator must import again.
			if(i!=this.pendingDraft.version) {
				RequestHandler2.failIllegalArgument("商品版本已改变，请重新导入");
				return null;
			}
			this.draftGuard.run();
			PendingDraft pendingDraft7=this.pendingDraft;
			ArrayList arrayList2=pendingDraft7.products;
			JSONObject obj2=pendingDraft7.sourceMeta;
			JSONArray jSONArray2=pendingDraft7.sourceLabels;
			// The operator must keep between 1 and 500 products.
			if(jSONArray.length()==0||jSONArray.length()>500) {
				RequestHandler2.failIllegalArgument("请保留 1～500 个商品草稿");
				return null;
			}
			ArrayList arrayList5=new ArrayList();
			for(int i9=0;i9<jSONArray.length();i9++) {
				JSONObject jsonObjectOptJSONObject11=jSONArray.optJSONObject(i9);
				if(jsonObjectOptJSONObject11==null) {
					RequestHandler2.failIllegalArgument("商品草稿格式无效");
					return null;
				}
				Iterator<String> itKeys=jsonObjectOptJSONObject11.keys();
				while(itKeys.hasNext()) {
					String str5=itKeys.next();
					// Only whitelisted top-level fields pass here; nested objects are checked
					// against their own key sets further down.
					if(!allowedProductFields.contains(str5)) {
						RequestHandler2.failArgumentMessage(str5, "商品草稿含不支持的字段：");
						return null;
					}
				}
				// Parsing the serialized text builds a new object, so the provenance rewrites
				// below change this copy rather than the caller's entry.
				JSONObject jSONObject=new JSONObject(jsonObjectOptJSONObject11.toString());
				// With null ids this is always the source id plus the fallback label; it is used
				// for anything the operator added or changed.
				String strBuildSourceReference=buildSourceReference(obj2, null, jSONArray2);
				// One timestamp per product, formatted in UTC with milliseconds and a literal Z,
				// using Locale.ROOT so the digits do not depend on the default locale.
				DateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				long jCurrentTimeMillis=System.currentTimeMillis();
				Date date=new Date(jCurrentTimeMillis);
				String strFormat=simpleDateFormat.format(date);
				// A knowledgeItems value that is present and not null must be an array. Elements
				// that are not objects become JSON null, and the item checks below then reject
				// them.
				if(jSONObject.has("knowledgeItems")&&!jSONObject.isNull("knowledgeItems")) {
					JSONArray jSONArrayOptJSONArray3=jSONObject.optJSONArray("knowledgeItems");
					if(jSONArrayOptJSONArray3==null) {
						RequestHandler2.failIllegalArgument("商品草稿格式无效");
						return null;
					}
					JSONArray jSONArray3=new JSONArray();
					for(int i10=0;i10<jSONArrayOptJSONArray3.length();i10++) {
						JSONObject objOpt=jSONArrayOptJSONArray3.optJSONObject(i10);
						if(objOpt==null) {
							jSONArray3.put(JSONObject.NULL);
						}else {
							// An unchanged item (same text and reference) keeps its original provenance
							JSONObject jSONObject2=null;
							search:
							for(int i11=0;i11<arrayList2.size();i11++) {
								JSONArray jSONArrayOptJSONArray4=((JSONObject)arrayList2.get(i11)).optJSONArray("knowledgeItems");
								if(jSONArrayOptJSONArray4==null) {
									continue;
								}
								for(int i12=0;i12<jSONArrayOptJSONArray4.length();i12++) {
									JSONObject jsonObjectOptJSONObject13=jSONArrayOptJSONArray4.optJSONObject(i12);
									// Matching compares text and sourceReference against every
									// item of every product in the stored draft; the first hit in
									// product order wins.
									if(jsonObjectOptJSONObject13!=null&&objOpt.optString("text").equals(jsonObjectOptJSONObject13.optString("text"))&&objOpt.optString("sourceReference").equals(jsonObjectOptJSONObject13.optString("sourceReference"))) {
										jSONObject2=jsonObjectOptJSONObject13;
										break search;
									}
								}
							}
							JSONObject jSONObject3=new JSONObject(objOpt.toString());
							// Both branches overwrite all three provenance fields, so any
							// sourceType, sourceReference or observedAt sent by the caller is
							// always replaced.
							if(jSONObject2!=null) {
								jSONObject3.put("sourceType", jSONObject2.optString("sourceType"));
								jSONObject3.put("sourceReference", jSONObject2.optString("sourceReference"));
								jSONObject3.put("observedAt", jSONObject2.optString("observedAt"));
							}else {
								jSONObject3.put("sourceType", "manual");
								jSONObject3.put("sourceReference", strBuildSourceReference);
								jSONObject3.put("observedAt", strFormat);
							}
							jSONArray3.put(jSONObject3);
						}
					}
					jSONObject.put("knowledgeItems", jSONArray3);
				}
				// Any price or inventory object the operator supplies counts as a manual value,
				// with the current timestamp and the fallback reference.
				if(jSONObject.has("price")&&!jSONObject.isNull("price")&&(jSONObject.opt("price") instanceof JSONObject)) {
					jSONObject.put("price", new JSONObject(jSONObject.optJSONObject("price").toString()).put("sourceType", "manual").put("sourceReference", strBuildSourceReference).put("observedAt", strFormat));
				}
				if(jSONObject.has("inventory")&&!jSONObject.isNull("inventory")&&(jSONObject.opt("inventory") instanceof JSONObject)) {
					jSONObject.put("inventory", new JSONObject(jSONObject.optJSONObject("inventory").toString()).put("sourceType", "manual").put("sourceReference", strBuildSourceReference).put("observedAt", strFormat));
				}
				arrayList5.add(jSONObject);
			}
			// The size check uses the UTF-8 bytes of {"entries":[...]} serialized as one string.
			// 1048576 bytes is 1 MiB, and most CJK characters take three bytes each.
			JSONObject jSONObjectPut=new JSONObject().put("entries", new JSONArray(arrayList5));
			String string=jSONObjectPut.toString();
			byte[] bytes=string.getBytes(StandardCharsets.UTF_8);
			if(bytes.length>1048576) {
				RequestHandler2.failIllegalArgument("整理后的商品资料不能超过 1 MB");
				return null;
			}
			// The source metadata is copied, its "adapter" key removed and the copy checked again
			// before it is attached to the entries.
			JSONObject jSONObject4=new JSONObject(this.pendingDraft.sourceMeta.toString());
			jSONObject4.remove("adapter");
			checkSourceMeta(jSONObject4);
			for(int i13=0;i13<arrayList5.size();i13++) {
				JSONObject obj3=(JSONObject)arrayList5.get(i13);
				// Path prefix used in the messages for this entry's fields.
				String strConcatIntAndTwoStrings=AppUtil.concatIntAndTwoStrings(i13, "entries[", "]");
				checkLength(80, obj3.optString("id"), strConcatIntAndTwoStrings.concat(".id"));
				checkLength(120, obj3.optString("sku"), strConcatIntAndTwoStrings.concat(".sku"));
				checkLength(200, obj3.optString("name"), strConcatIntAndTwoStrings.concat(".name"));
				checkLength(120, obj3.optString("category"), strConcatIntAndTwoStrings.concat(".category"));
				checkLength(2000, obj3.optString("summary"), strConcatIntAndTwoStrings.concat(".summary"));
				JSONArray jSONArrayOptJSONArray5=obj3.optJSONArray("aliases");
				// At most 30 aliases; alias contents are covered only by the credential scan.
				if(jSONArrayOptJSONArray5!=null&&jSONArrayOptJSONArray5.length()>30) {
					RequestHandler2.failIllegalArgument(strConcatIntAndTwoStrings.concat(".aliases 超过上限"));
					return null;
				}
				JSONArray jSONArrayOptJSONArray6=obj3.optJSONArray("terms");
				if(jSONArrayOptJSONArray6!=null) {
					if(jSONArrayOptJSONArray6.length()>100) {
						RequestHandler2.failIllegalArgument(strConcatIntAndTwoStrings.concat(".terms 超过上限"));
						return null;
					}
					for(int i14=0;i14<jSONArrayOptJSONArray6.length();i14++) {
						JSONObject jsonObjectOptJSONObject4=jSONArrayOptJSONArray6.optJSONObject(i14);
						// Each term must be an object with sourceText up to 120, targetText up to
						// 300 and targetLanguage up to 20 characters, and may carry only those
						// three keys.
						if(jsonObjectOptJSONObject4==null||jsonObjectOptJSONObject4.optString("sourceText").length()>120||jsonObjectOptJSONObject4.optString("targetText").length()>300||jsonObjectOptJSONObject4.optString("targetLanguage").length()>20) {
							RequestHandler2.failInvalidFormat(i14, strConcatIntAndTwoStrings, ".terms[");
							return null;
						}
						checkKeysAllowed(jsonObjectOptJSONObject4, Set.of("sourceText", "targetText", "targetLanguage"), strConcatIntAndTwoStrings + ".terms[" + i14 + "]");
					}
				}
				JSONArray jSONArrayOptJSONArray7=obj3.optJSONArray("knowledgeItems");
				if(jSONArrayOptJSONArray7!=null) {
					if(jSONArrayOptJSONArray7.length()>100) {
						RequestHandler2.failIllegalArgument(strConcatIntAndTwoStrings.concat(".knowledgeItems 超过上限"));
						return null;
					}
					for(int i15=0;i15<jSONArrayOptJSONArray7.length();i15++) {
						JSONObject jsonObjectOptJSONObject2=jSONArrayOptJSONArray7.optJSONObject(i15);
						// Knowledge item limits: category 80, text 1000, sourceType 40,
						// sourceReference 240 and observedAt 80 characters.
						if(jsonObjectOptJSONObject2==null||jsonObjectOptJSONObject2.optString("category").length()>80||jsonObjectOptJSONObject2.optString("text").length()>1000||jsonObjectOptJSONObject2.optString("sourceType").length()>40||jsonObjectOptJSONObject2.optString("sourceReference").length()>240||jsonObjectOptJSONObject2.optString("observedAt").length()>80) {
							RequestHandler2.failInvalidFormat(i15, strConcatIntAndTwoStrings, ".knowledgeItems[");
							return null;
						}
						checkKeysAllowed(jsonObjectOptJSONObject2, Set.of("id", "category", "text", "sourceType", "sourceReference", "observedAt"), strConcatIntAndTwoStrings + ".knowledgeItems[" + i15 + "]");
					}
				}
				JSONArray jSONArrayOptJSONArray8=obj3.optJSONArray("outwardPhrases");
				if(jSONArrayOptJSONArray8!=null) {
					if(jSONArrayOptJSONArray8.length()>100) {
						RequestHandler2.failIllegalArgument(strConcatIntAndTwoStrings.concat(".outwardPhrases 超过上限"));
						return null;
					}
					for(int i16=0;i16<jSONArrayOptJSONArray8.length();i16++) {
						JSONObject jsonObjectOptJSONObject3=jSONArrayOptJSONArray8.optJSONObject(i16);
						if(jsonObjectOptJSONObject3==null||jsonObjectOptJSONObject3.optString("text").length()>1000) {
							RequestHandler2.failInvalidFormat(i16, strConcatIntAndTwoStrings, ".outwardPhrases[");
							return null;
						}
						checkKeysAllowed(jsonObjectOptJSONObject3, Set.of("id", "category", "language", "text"), strConcatIntAndTwoStrings + ".outwardPhrases[" + i16 + "]");
					}
				}
				JSONObject jsonObjectOptJSONObject14=obj3.optJSONObject("price");
				String strConcat=strConcatIntAndTwoStrings.concat(".price");
				if(jsonObjectOptJSONObject14!=null) {
					checkKeysAllowed(jsonObjectOptJSONObject14, Set.of("amount", "currency", "sourceType", "sourceReference", "observedAt"), strConcat);
					String strOptString=jsonObjectOptJSONObject14.optString("amount", "");
					// An empty amount is allowed. Otherwise it must be digits with an optional
					// fraction of one to six digits, so "12.50" passes while ".5", "1e3" and "-3"
					// fail.
					if(!strOptString.isEmpty()&&!strOptString.matches("[0-9]+(\\.[0-9]{1,6})?")) {
						RequestHandler2.failIllegalArgument(strConcat.concat(".amount 格式无效"));
						return null;
					}
					// A currency, when given, must be three upper-case letters such as "EUR".
					if(!jsonObjectOptJSONObject14.optString("currency", "").isEmpty()&&!jsonObjectOptJSONObject14.optString("currency").matches("[A-Z]{3}")) {
						RequestHandler2.failIllegalArgument(strConcat.concat(".currency 格式无效"));
						return null;
					}
				}
				JSONObject jsonObjectOptJSONObject15=obj3.optJSONObject("inventory");
				String strConcat2=strConcatIntAndTwoStrings.concat(".inventory");
				if(jsonObjectOptJSONObject15!=null) {
					checkKeysAllowed(jsonObjectOptJSONObject15, Set.of("state", "quantity", "unit", "sourceType", "sourceReference", "observedAt"), strConcat2);
					// A missing state counts as "unknown", and a missing quantity is read as -1.
					String strOptString2=jsonObjectOptJSONObject15.optString("state", "unknown");
					if(!strOptString2.matches("in-stock|low-stock|out-of-stock|preorder|unknown")) {
						RequestHandler2.failIllegalArgument(strConcat2.concat(".state 无效"));
						return null;
					}
					// A negative or missing quantity is accepted only with state "unknown"; for
					// example, "in-stock" without a quantity is rejected.
					long jOptLong=jsonObjectOptJSONObject15.optLong("quantity", -1L);
					if(jOptLong<0&&!"unknown".equals(strOptString2)) {
						RequestHandler2.failIllegalArgument(strConcat2.concat(".quantity 无效"));
						return null;
					}
					// "out-of-stock" requires a quantity of exactly 0, so an omitted quantity (-1)
					// is rejected here as well.
					if("out-of-stock".equals(strOptString2)&&jOptLong!=0) {
						RequestHandler2.failIllegalArgument(strConcat2.concat(".quantity 无效"));
						return null;
					}
				}
				// The credential scan runs after the field checks and before the source block is
				// attached, so it covers only the entry's own fields.
				scanForCredentials(obj3, "entries[" + i13 + "]");
				// Every entry receives the same JSONObject instance of the copied source metadata.
				obj3.put("source", jSONObject4);
			}
			ArrayList notices=this.pendingDraft.notices;
			return new SampleWindow(arrayList5);
		}
		RequestHandler2.failIllegalArgument("商品草稿已取消或失效，请重新导入");
		return null;
	}

}
