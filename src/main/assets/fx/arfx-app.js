// Mochi face effects. Each frame __frame() turns the effect state and the tracked face into
// Canvas2D ops (JSON) for the native canvas; canvas 0 is the frame, canvas 1 a copy of it.
// Landmarks: MediaPipe face mesh, normalized, flat [x,y,z,...]; "~" when no face is tracked.

var ARFX = (function () {
  var st = { effect: 'none', params: {}, intensity: 1, slim: 0, eyes: 0, nose: 0 };
  function unit(v) { v = Number(v); return isFinite(v) ? Math.max(0, Math.min(1, v)) : 0; }
  return {
    st: st,
    unit: unit,
    setEffect: function (name) { st.effect = String(name || 'none'); },
    setParams: function (p) { st.params = (typeof p === 'string' ? JSON.parse(p) : p) || {}; },
    setIntensity: function (v) { st.intensity = unit(v); },
    setSlim: function (v) { st.slim = unit(v); },
    setEyes: function (v) { st.eyes = unit(v); },
    setNose: function (v) { st.nose = unit(v); }
  };
})();

var images = {};
var frameMin = 0;

function __cmd(s) {
  (new Function(s))();
}

function __smoothInfo() {
  var amount = ARFX.unit(ARFX.st.params.smooth) * ARFX.st.intensity;
  return amount + ',' + Math.max(1, Math.round(frameMin / 120)) + ',0.1';
}

function __frame(w, h, geometry, rotation) {
  frameMin = Math.min(w, h);
  if (geometry === '~' || !geometry) return null;
  var f = faceOf(JSON.parse(geometry), w, h);
  var ops = [];
  reshape(ops, f, w, h);
  if (ARFX.st.effect === 'blush') blush(ops, f);
  else if (ARFX.st.effect === 'sticker') sticker(ops, f);
  return ops.length ? JSON.stringify(ops) : null;
}

function faceOf(lm, w, h) {
  function p(i) { return { x: lm[i * 3] * w, y: lm[i * 3 + 1] * h }; }
  var f = { p: p, left: p(234), right: p(454), top: p(10), chin: p(152) };
  var eo1 = p(33), eo2 = p(263);
  f.roll = Math.atan2(eo2.y - eo1.y, eo2.x - eo1.x);
  f.width = dist(f.left, f.right);
  f.height = dist(f.top, f.chin);
  return f;
}

function dist(a, b) { return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)); }
function mid(a, b) { return { x: (a.x + b.x) / 2, y: (a.y + b.y) / 2 }; }

// Point p in face-aligned coordinates about c (x along the eye line, y towards the chin).
function local(p, c, roll) {
  var dx = p.x - c.x, dy = p.y - c.y, cs = Math.cos(roll), sn = Math.sin(roll);
  return { x: dx * cs + dy * sn, y: -dx * sn + dy * cs };
}

// Draws the frame's copy back through a clip path (face-aligned, about c), scaled by sx, sy about c.
function warp(ops, c, roll, clip, sx, sy) {
  ops.push(['save', 0], ['translate', 0, c.x, c.y], ['rotate', 0, roll], ['beginPath', 0], clip, ['clip', 0],
    ['scale', 0, sx, sy], ['rotate', 0, -roll], ['translate', 0, -c.x, -c.y], ['img', 0, 'c:1', 0, 0], ['restore', 0]);
}

function reshape(ops, f, w, h) {
  var s = ARFX.st;
  if (s.slim <= 0 && s.eyes <= 0 && s.nose <= 0) return;
  ops.push(['size', 1, w, h], ['img', 1, 'c:0', 0, 0]);
  if (s.slim > 0) {
    var c = mid(f.left, f.right), n = local(f.p(1), c, f.roll), chin = local(f.chin, c, f.roll);
    var hw = f.width * 0.65;
    warp(ops, c, f.roll, ['rect', 0, -hw, n.y, hw * 2, chin.y - n.y + f.height * 0.1], 1 - 0.12 * s.slim, 1);
  }
  if (s.nose > 0) {
    var nw = dist(f.p(129), f.p(358));
    warp(ops, f.p(1), f.roll, ['ellipse', 0, 0, 0, nw * 0.8, nw * 0.9, 0, 0, Math.PI * 2, false], 1 - 0.2 * s.nose, 1);
  }
  if (s.eyes > 0) {
    [[33, 133], [362, 263]].forEach(function (e) {
      var a = f.p(e[0]), b = f.p(e[1]), ew = dist(a, b), k = 1 + 0.25 * s.eyes;
      warp(ops, mid(a, b), f.roll, ['ellipse', 0, 0, 0, ew * 0.75, ew * 0.55, 0, 0, Math.PI * 2, false], k, k);
    });
  }
}

// "r,g,b" of a CSS colour given as #rgb, #rrggbb or rgb()/rgba().
function rgbOf(color) {
  var c = String(color).trim();
  if (c.charAt(0) === '#') {
    var hx = c.slice(1);
    if (hx.length === 3) hx = hx.charAt(0) + hx.charAt(0) + hx.charAt(1) + hx.charAt(1) + hx.charAt(2) + hx.charAt(2);
    var n = parseInt(hx.slice(0, 6), 16);
    return [(n >> 16) & 255, (n >> 8) & 255, n & 255].join(',');
  }
  var m = c.match(/[\d.]+/g);
  return m && m.length >= 3 ? m.slice(0, 3).join(',') : '255,111,145';
}

function blush(ops, f) {
  var p = ARFX.st.params, rgb = rgbOf(p.color || '#ff6f91');
  var alpha = (p.opacity === undefined ? 0.6 : ARFX.unit(p.opacity)) * ARFX.st.intensity;
  var r = f.width * 0.16;
  [50, 280].forEach(function (i, g) {
    var c = f.p(i);
    ops.push(['grad', g + 1, 'r', c.x, c.y, 0, c.x, c.y, r], ['stop', g + 1, 0, 'rgba(' + rgb + ',1)'],
      ['stop', g + 1, 1, 'rgba(' + rgb + ',0)'], ['save', 0], ['globalAlpha', 0, alpha], ['fillStyle', 0, '', g + 1],
      ['beginPath', 0], ['arc', 0, c.x, c.y, r, 0, Math.PI * 2, false], ['fill', 0], ['restore', 0]);
  });
}

function sticker(ops, f) {
  var src = ARFX.st.params.src || 'fx/sticker.png';
  var img = images[src];
  if (!img) {
    var parts = String(__native.loadImage(src)).split(',');
    img = images[src] = { id: Number(parts[0]), w: Number(parts[1]), h: Number(parts[2]) };
  }
  if (!img.id) return;
  var sw = f.width * 0.8, sh = sw * img.h / img.w;
  var ux = (f.top.x - f.chin.x) / f.height, uy = (f.top.y - f.chin.y) / f.height;
  var d = sh / 2 + f.height * 0.05;
  ops.push(['save', 0], ['globalAlpha', 0, ARFX.st.intensity], ['translate', 0, f.top.x + ux * d, f.top.y + uy * d],
    ['rotate', 0, f.roll], ['img', 0, 'i:' + img.id, -sw / 2, -sh / 2, sw, sh], ['restore', 0]);
}
