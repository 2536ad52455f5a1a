/*
 * Runs one legacy read for LegacyImportWebLoader through its legacyImportBridge: pulls the file in
 * chunks, tells a TIFF from an old Excel file by its first bytes, and ends with done or fail.
 * XLS: the cached cell values of every sheet as CSV, handed over in done(csv).
 * TIFF: a PNG from BoundedTiff, handed over in outputChunk calls, then done("image/png").
 * Failures are sent as the upper-case codes the app maps to messages.
 */
(function () {
  'use strict';

  var bridge = self.legacyImportBridge;
  var CHUNK = 131072;                    // the bridge's chunk limit, both ways
  var MAX_INPUT = 25 * 1024 * 1024;
  var MAX_RESULT = 1048576;              // done() takes at most this many characters
  var MAX_TIFF_OUTPUT = 6 * 1024 * 1024; // the PNG the app accepts
  var MAX_SHEETS = 30, MAX_CELLS = 50000, MAX_TEXT = 100000;

  function Failure(code) { this.code = code; }
  function fail(code) { throw new Failure(code); }
  function checkCancelled(kind) { if (bridge.cancelled()) fail(kind + '_CANCELLED'); }

  function readInput() {
    var parts = [], total = 0;
    for (;;) {
      var chunk = bridge.inputChunk(total, CHUNK);
      if (chunk == null) break;
      total += chunk.length;
      if (total > MAX_INPUT) fail('TASK_INPUT');
      parts.push(chunk);
      if (chunk.length < CHUNK) break;
    }
    checkCancelled('TASK');
    if (total === 0) fail('TASK_INPUT');
    var bytes = new Uint8Array(total), at = 0;
    for (var i = 0; i < parts.length; i++) {
      var part = parts[i];
      for (var j = 0; j < part.length; j++) bytes[at++] = part.charCodeAt(j) & 255;
    }
    return bytes;
  }

  // The byte order mark alone; BoundedTiff checks the rest of the header.
  function isTiff(b) {
    return b.length >= 2 && ((b[0] === 0x49 && b[1] === 0x49) || (b[0] === 0x4d && b[1] === 0x4d));
  }

  // A compound file (BIFF5/8) or a bare BIFF2-4 stream starting with its BOF record.
  function isOldExcel(b) {
    if (b.length < 8) return false;
    var cfb = [0xd0, 0xcf, 0x11, 0xe0, 0xa1, 0xb1, 0x1a, 0xe1];
    for (var i = 0; i < 8 && b[i] === cfb[i]; i++) { /* compare */ }
    return i === 8 || (b[0] === 0x09 && [0x00, 0x02, 0x04, 0x08].indexOf(b[1]) >= 0);
  }

  function readWorkbook(bytes, options) {
    try {
      return XLSX.read(bytes, options);
    } catch (e) {
      var message = String(e && e.message || e);
      fail(/password|encrypt|cannot find workbook|unsupported/i.test(message) ? 'XLS_UNSUPPORTED' : 'XLS_CORRUPT');
    }
  }

  function readXls(bytes) {
    if (!isOldExcel(bytes)) fail('XLS_UNSUPPORTED');
    // The sheet count is checked on the workbook globals before any sheet is parsed.
    var names = readWorkbook(bytes, { type: 'array', bookSheets: true }).SheetNames || [];
    if (names.length === 0) fail('XLS_EMPTY');
    if (names.length > MAX_SHEETS) fail('XLS_SHEET_LIMIT');
    checkCancelled('XLS');
    var book = readWorkbook(bytes, {
      type: 'array', sheetRows: MAX_CELLS + 1, cellFormula: false, cellHTML: false,
      cellStyles: false, sheetStubs: false, bookVBA: false
    });
    var cells = 0, text = 0, csv = [];
    for (var s = 0; s < book.SheetNames.length; s++) {
      checkCancelled('XLS');
      var sheet = book.Sheets[book.SheetNames[s]];
      var ref = sheet && (sheet['!fullref'] || sheet['!ref']);
      if (!ref) continue;
      // The used range counts, blank formatted cells included.
      var range = XLSX.utils.decode_range(ref);
      cells += (range.e.r - range.s.r + 1) * (range.e.c - range.s.c + 1);
      if (cells > MAX_CELLS) fail('XLS_CELL_LIMIT');
      for (var key in sheet) {
        if (key.charAt(0) === '!') continue;
        var cell = sheet[key];
        text += String(cell.w != null ? cell.w : cell.v != null ? cell.v : '').length;
      }
      if (text > MAX_TEXT) fail('XLS_TEXT_LIMIT');
      var part = XLSX.utils.sheet_to_csv(sheet, { blankrows: false });
      if (part.replace(/[,\s]/g, '') !== '') csv.push(part);
      bridge.progress(s + 1, book.SheetNames.length);
    }
    if (csv.length === 0) fail('XLS_EMPTY');
    var result = csv.join('\n');
    if (result.length > MAX_RESULT) fail('XLS_OUTPUT_LIMIT');
    return result;
  }

  function sendPng(png) {
    for (var at = 0; at < png.length; at += CHUNK) {
      checkCancelled('TIFF');
      var piece = png.subarray(at, Math.min(png.length, at + CHUNK)), text = [];
      for (var i = 0; i < piece.length; i += 8192) {
        text.push(String.fromCharCode.apply(null, piece.subarray(i, Math.min(piece.length, i + 8192))));
      }
      bridge.outputChunk(text.join(''));
      bridge.progress(Math.min(png.length, at + CHUNK), png.length);
    }
  }

  function run() {
    var kind = 'TASK';
    try {
      var bytes = readInput();
      if (isTiff(bytes)) {
        kind = 'TIFF';
        var png = BoundedTiff.toPng(bytes, MAX_TIFF_OUTPUT);
        checkCancelled(kind);
        sendPng(png);
        if (!bridge.cancelled()) bridge.done('image/png');
      } else {
        kind = 'XLS';
        var csv = readXls(bytes);
        checkCancelled(kind);
        bridge.done(csv);
      }
    } catch (e) {
      var code = e instanceof Failure || (e && /^TIFF_/.test(e.code)) ? e.code
        : kind === 'TIFF' ? 'TIFF_INVALID' : kind === 'XLS' ? 'XLS_CORRUPT' : 'TASK_BAD_RESULT';
      bridge.fail(code);
    }
  }

  if (bridge) setTimeout(run, 0);
})();
