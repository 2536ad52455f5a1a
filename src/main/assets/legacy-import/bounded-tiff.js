/*
 * Reads one single-page striped TIFF within fixed bounds and turns it into a PNG.
 * The directory is checked here before UTIF sees any of it: UTIF only gets the tags it needs
 * (it never walks sub-IFDs, EXIF or maker notes). Deflate (pako) and LZW strips are unpacked here
 * under each strip's own size, since UTIF's own decoders run unbounded on bad data; UTIF then
 * undoes predictors, PackBits and G4 and converts to RGBA. The PNG is written with pako.deflate.
 * Every failure throws an Error whose code is one of the TIFF_* codes the app maps to a message.
 */
(function (root) {
  'use strict';

  var MAX_INPUT = 25 * 1024 * 1024;   // the loader's own input limit
  var MAX_PIXELS = 20000000;          // the 20 MP limit images have in the app
  var MAX_ENTRIES = 1000;
  var MAX_METADATA = 1024 * 1024;
  var TYPE_SIZES = [0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4];
  var SHORT = [3], SHORT_LONG = [3, 4];
  // tag: [allowed types, must be a single value]
  var KNOWN = {
    256: [SHORT_LONG, true], 257: [SHORT_LONG, true], 258: [SHORT, false], 259: [SHORT, true],
    262: [SHORT, true], 266: [SHORT, true], 273: [SHORT_LONG, false], 274: [SHORT, true],
    277: [SHORT, true], 278: [SHORT_LONG, true], 279: [SHORT_LONG, false], 284: [SHORT, true],
    317: [SHORT, true], 320: [SHORT, false], 338: [SHORT, false], 339: [SHORT, false]
  };
  var COMPRESSIONS = [1, 4, 5, 8, 32773, 32946];

  function fail(code) {
    var e = new Error(code);
    e.code = code;
    throw e;
  }

  function reader(data, le) {
    return {
      u16: function (o) { return le ? data[o] | (data[o + 1] << 8) : (data[o] << 8) | data[o + 1]; },
      u32: function (o) {
        return le ? (data[o] | (data[o + 1] << 8) | (data[o + 2] << 16)) + data[o + 3] * 16777216
          : data[o] * 16777216 + ((data[o + 1] << 16) | (data[o + 2] << 8) | data[o + 3]);
      }
    };
  }

  // Reads the one directory into UTIF's shape ({t256: [width], ...}), keeping the known tags only.
  function readDirectory(data) {
    var len = data.length;
    if (len < 8 || len > MAX_INPUT) fail('TIFF_INPUT');
    var le;
    if (data[0] === 0x49 && data[1] === 0x49) le = true;
    else if (data[0] === 0x4d && data[1] === 0x4d) le = false;
    else fail('TIFF_HEADER');
    var r = reader(data, le);
    if (r.u16(2) !== 42) fail('TIFF_HEADER');
    var start = r.u32(4);
    if (start < 8 || start + 2 > len) fail('TIFF_DIRECTORY');
    var count = r.u16(start);
    if (count === 0) fail('TIFF_DIRECTORY');
    if (count > MAX_ENTRIES) fail('TIFF_METADATA');
    var end = start + 2 + count * 12 + 4;
    if (end > len) fail('TIFF_DIRECTORY');
    if (r.u32(end - 4) !== 0) fail('TIFF_PAGES');

    var ifd = { isLE: le }, seen = {}, metadata = 0;
    for (var i = 0; i < count; i++) {
      var at = start + 2 + i * 12;
      var tag = r.u16(at), type = r.u16(at + 2), num = r.u32(at + 4);
      if (seen[tag]) fail('TIFF_TAG');
      seen[tag] = true;
      if (type < 1 || type > 13) fail('TIFF_TYPE');
      var size = TYPE_SIZES[type] * num;
      var where = size > 4 ? r.u32(at + 8) : at + 8;
      if (size > 4) {
        metadata += size;
        if (metadata > MAX_METADATA) fail('TIFF_METADATA');
        if (where + size > len) fail('TIFF_RANGE');
      }
      if (tag === 322 || tag === 323 || tag === 324 || tag === 325) fail('TIFF_MODE');
      var known = KNOWN[tag];
      if (!known) continue;
      if (known[0].indexOf(type) < 0) fail('TIFF_TYPE');
      if (num === 0 || (known[1] && num !== 1)) fail('TIFF_SCALAR');
      var values = [];
      for (var j = 0; j < num; j++) values.push(type === 3 ? r.u16(where + 2 * j) : r.u32(where + 4 * j));
      ifd['t' + tag] = values;
    }
    ifd.directory = [start, end];
    return ifd;
  }

  function first(ifd, tag, fallback) { return ifd['t' + tag] ? ifd['t' + tag][0] : fallback; }

  // Checks that this is a layout UTIF decodes and converts, and returns the row size in bytes.
  function checkMode(ifd) {
    if (!ifd.t256 || !ifd.t257 || !ifd.t262 || !ifd.t273 || !ifd.t279) fail('TIFF_REQUIRED');
    var width = ifd.t256[0], height = ifd.t257[0];
    if (width < 1 || height < 1) fail('TIFF_INVALID');
    if (width * height > MAX_PIXELS) fail('TIFF_PIXELS');
    var samples = first(ifd, 277, 1), bits = ifd.t258 || [1];
    if (bits.length !== samples) fail('TIFF_TAG');
    for (var i = 1; i < bits.length; i++) if (bits[i] !== bits[0]) fail('TIFF_MODE');
    var bps = bits[0], photometric = ifd.t262[0], compression = first(ifd, 259, 1);
    var ok = photometric === 0 ? samples === 1 && [1, 4, 8].indexOf(bps) >= 0
      : photometric === 1 ? samples === 1 && [1, 2, 8, 16].indexOf(bps) >= 0
      : photometric === 2 ? (samples === 3 || samples === 4) && (bps === 8 || bps === 16)
      : photometric === 3 ? samples === 1 && bps === 8
      : photometric === 5 ? (samples === 4 || samples === 5) && bps === 8 : false;
    if (!ok || COMPRESSIONS.indexOf(compression) < 0 || (compression === 4 && bps !== 1)) fail('TIFF_MODE');
    if (first(ifd, 274, 1) !== 1 || first(ifd, 284, 1) !== 1 || first(ifd, 266, 1) !== 1) fail('TIFF_MODE');
    var predictor = first(ifd, 317, 1);
    if (predictor !== 1 && !(predictor === 2 && bps >= 8)) fail('TIFF_MODE');
    if (ifd.t339) for (var k = 0; k < ifd.t339.length; k++) if (ifd.t339[k] !== 1) fail('TIFF_MODE');
    if (photometric === 3 && (!ifd.t320 || ifd.t320.length !== 768)) fail('TIFF_REQUIRED');
    return Math.ceil(width * bps * samples / 8);
  }

  // Strips: one offset and one length per strip, inside the file, not over each other, the header
  // or the directory. Deflate and LZW strips are unpacked into one plain strip, capped at each
  // strip's own size; the result is what UTIF decodes.
  function checkStrips(data, ifd, rowBytes) {
    var height = ifd.t257[0];
    var rows = Math.min(first(ifd, 278, height), height);
    if (rows < 1) fail('TIFF_STRIPS');
    var strips = Math.ceil(height / rows);
    var offsets = ifd.t273, lengths = ifd.t279;
    if (offsets.length !== strips || lengths.length !== strips) fail('TIFF_STRIPS');
    ifd.t278 = [rows];   // UTIF walks this many rows per strip
    var compression = first(ifd, 259, 1), ranges = [[0, 8], ifd.directory];
    var packed = compression === 5 || compression === 8 || compression === 32946;
    var plain = packed ? new Uint8Array(height * rowBytes) : null;
    for (var i = 0; i < strips; i++) {
      var expected = Math.min(rows, height - i * rows) * rowBytes;
      var length = lengths[i];
      if (length === 0 || (compression === 1 && length < expected)) fail('TIFF_STRIP_LENGTH');
      if (offsets[i] + length > data.length) fail('TIFF_RANGE');
      ranges.push([offsets[i], offsets[i] + length]);
      if (packed) {
        var target = plain.subarray(i * rows * rowBytes, i * rows * rowBytes + expected);
        var source = data.subarray(offsets[i], offsets[i] + length);
        if (compression === 5) unpackLzw(source, target);
        else inflateBounded(source, target);
      }
    }
    ranges.sort(function (a, b) { return a[0] - b[0]; });
    for (var j = 1; j < ranges.length; j++) if (ranges[j][0] < ranges[j - 1][1]) fail('TIFF_OVERLAP');
    if (!packed) return data;
    ifd.t259 = [1]; ifd.t273 = [0]; ifd.t279 = [plain.length]; ifd.t278 = [height];
    return plain;
  }

  function inflateBounded(bytes, target) {
    var total = 0, tooLarge = false;
    var inflator = new root.pako.Inflate();
    inflator.onData = function (chunk) {
      if (total + chunk.length > target.length) { tooLarge = true; throw new Error('limit'); }
      target.set(chunk, total);
      total += chunk.length;
    };
    try {
      inflator.push(bytes, true);
    } catch (e) {
      fail(tooLarge ? 'TIFF_DEFLATE_LIMIT' : 'TIFF_DEFLATE_INVALID');
    }
    if (inflator.err) fail('TIFF_DEFLATE_INVALID');
  }

  // TIFF LZW (MSB-first codes, 9 to 12 bits, width grows one code early). Stops at the end code,
  // at the end of the strip or once the strip's rows are full; a code not yet defined fails.
  function unpackLzw(src, target) {
    var prefix = new Int32Array(4096), suffix = new Uint8Array(4096), head = new Uint8Array(4096), size = new Int32Array(4096);
    for (var c = 0; c < 256; c++) { prefix[c] = -1; suffix[c] = c; head[c] = c; size[c] = 1; }
    var next = 258, bits = 9, old = -1, at = 0, end = src.length * 8, n = 0, limit = target.length;
    function add(p, byte) {
      if (next >= 4096) return;
      prefix[next] = p; suffix[next] = byte; head[next] = head[p]; size[next] = size[p] + 1; next++;
    }
    while (n < limit && at + bits <= end) {
      var window = (src[at >>> 3] << 16) | (src[(at + 8) >>> 3] << 8) | src[(at + 16) >>> 3];
      var code = (window >>> (24 - (at & 7) - bits)) & ((1 << bits) - 1);
      at += bits;
      if (code === 257) break;
      if (code === 256) { next = 258; bits = 9; old = -1; continue; }
      if (old === -1) {
        if (code > 255) fail('TIFF_INVALID');
      } else if (code < next) {
        add(old, head[code]);
      } else if (code === next) {
        add(old, head[old]);
      } else {
        fail('TIFF_INVALID');
      }
      for (var k = n + size[code] - 1, e = code; e !== -1; e = prefix[e], k--) if (k < limit) target[k] = suffix[e];
      n += size[code];
      old = code;
      if (next + 1 === (1 << bits) && bits < 12) bits++;
    }
  }

  var CRC_TABLE = (function () {
    var table = new Int32Array(256);
    for (var n = 0; n < 256; n++) {
      var c = n;
      for (var k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
      table[n] = c;
    }
    return table;
  })();

  function chunk(parts, type, body) {
    var head = new Uint8Array(8), tail = new Uint8Array(4);
    var view = new DataView(head.buffer);
    view.setUint32(0, body.length);
    for (var i = 0; i < 4; i++) head[4 + i] = type.charCodeAt(i);
    var crc = -1;
    for (var j = 4; j < 8; j++) crc = CRC_TABLE[(crc ^ head[j]) & 255] ^ (crc >>> 8);
    for (var k = 0; k < body.length; k++) crc = CRC_TABLE[(crc ^ body[k]) & 255] ^ (crc >>> 8);
    new DataView(tail.buffer).setUint32(0, (crc ^ -1) >>> 0);
    parts.push(head, body, tail);
  }

  // Gray, RGB or RGBA 8-bit PNG, whichever holds the pixels without loss; no row filters.
  function encodePng(rgba, width, height) {
    var gray = true, opaque = true;
    for (var i = 0; i < rgba.length; i += 4) {
      if (rgba[i + 3] !== 255) opaque = false;
      if (rgba[i] !== rgba[i + 1] || rgba[i] !== rgba[i + 2]) gray = false;
    }
    var channels = opaque ? (gray ? 1 : 3) : 4;
    var stride = width * channels + 1, raw = new Uint8Array(stride * height);
    for (var y = 0, p = 0; y < height; y++) {
      var o = y * stride + 1;
      for (var x = 0; x < width; x++, p += 4) {
        if (channels === 1) { raw[o++] = rgba[p]; continue; }
        raw[o++] = rgba[p]; raw[o++] = rgba[p + 1]; raw[o++] = rgba[p + 2];
        if (channels === 4) raw[o++] = rgba[p + 3];
      }
    }
    var header = new Uint8Array(13), view = new DataView(header.buffer);
    view.setUint32(0, width); view.setUint32(4, height);
    header[8] = 8; header[9] = channels === 1 ? 0 : channels === 3 ? 2 : 6;
    var parts = [new Uint8Array([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a])];
    chunk(parts, 'IHDR', header);
    chunk(parts, 'IDAT', root.pako.deflate(raw));
    chunk(parts, 'IEND', new Uint8Array(0));
    var size = 0;
    for (var k = 0; k < parts.length; k++) size += parts[k].length;
    var png = new Uint8Array(size);
    for (var m = 0, at = 0; m < parts.length; at += parts[m].length, m++) png.set(parts[m], at);
    return png;
  }

  /** TIFF bytes (Uint8Array) to PNG bytes, at most maxOutput long. */
  function toPng(data, maxOutput) {
    var ifd = readDirectory(data);
    var rowBytes = checkMode(ifd);
    var pixels = checkStrips(data, ifd, rowBytes);
    var rgba;
    try {
      var buffer = pixels.buffer.slice(pixels.byteOffset, pixels.byteOffset + pixels.length);
      root.UTIF.decodeImage(buffer, ifd, [ifd]);
      rgba = root.UTIF.toRGBA8(ifd);
    } catch (e) {
      fail('TIFF_INVALID');
    }
    var png;
    try {
      png = encodePng(rgba, ifd.width, ifd.height);
    } catch (e) {
      fail('TIFF_OUTPUT');
    }
    if (png.length > maxOutput) fail('TIFF_OUTPUT_LIMIT');
    return png;
  }

  root.BoundedTiff = { toPng: toPng };
})(self);
