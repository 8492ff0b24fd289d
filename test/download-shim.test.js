// The download shim on a minimal page stand-in: anchors, a document that takes click listeners,
// fetch over a table of blob: URLs, and a DHTNative that records what it is handed.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const shim = fs.readFileSync(__dirname + '/../src/main/assets/dht/download-shim.js', 'utf8');

function page(blobs) {
  const calls = [];
  const listeners = [];
  class HTMLAnchorElement {
    constructor(attrs) { this.attrs = attrs; this.href = attrs.href; }
    hasAttribute(name) { return name in this.attrs; }
    getAttribute(name) { return this.attrs[name]; }
    closest() { return this; }
    click() { calls.push(['navigate', this.href]); }
  }
  const done = new Promise((resolve) => {
    const record = (name, result) => (...args) => {
      calls.push([name, ...args]);
      if (name === 'finish' || name === 'fail') resolve();
      return result;
    };
    vm.runInNewContext(shim, {
      HTMLAnchorElement, btoa, Uint8Array, String, Error,
      document: { addEventListener: (type, fn) => listeners.push(fn) },
      fetch: async (href) => {
        if (!blobs[href]) throw new Error('read failed');
        return { blob: async () => blobs[href] };
      },
      DHTNative: { begin: record('begin', 'd1'), append: record('append', true), finish: record('finish'), fail: record('fail') },
    });
  });
  const handClick = (a) => {
    const event = { target: a, prevented: false, preventDefault() { this.prevented = true; } };
    listeners.forEach((fn) => fn(event));
    return event.prevented;
  };
  return { calls, done, handClick, anchor: (attrs) => new HTMLAnchorElement(attrs) };
}

test('a download click on a blob: URL hands its bytes to DHTNative in order', async () => {
  const bytes = Buffer.alloc(192 * 1024 + 3, 'x');
  bytes.write('end', bytes.length - 3);
  const p = page({ 'blob:backup': new Blob([bytes], { type: 'application/json' }) });
  p.anchor({ href: 'blob:backup', download: 'deer-harvest-backup.json' }).click();
  await p.done;
  assert.deepStrictEqual(p.calls[0], ['begin', 'deer-harvest-backup.json', 'application/json']);
  const appended = p.calls.filter((c) => c[0] === 'append');
  assert.strictEqual(appended.length, 2);
  assert.ok(appended.every((c) => c[1] === 'd1'));
  assert.deepStrictEqual(Buffer.concat(appended.map((c) => Buffer.from(c[2], 'base64'))), bytes);
  assert.deepStrictEqual(p.calls.at(-1), ['finish', 'd1']);
});

test('a failed read by a hand click gives fail with the message', async () => {
  const p = page({});
  assert.strictEqual(p.handClick(p.anchor({ href: 'blob:gone', download: 'x.json' })), true);
  await p.done;
  assert.deepStrictEqual(p.calls, [['fail', '', 'read failed']]);
});

test('a normal link is left alone', () => {
  const p = page({});
  const a = p.anchor({ href: 'https://example.org/' });
  assert.strictEqual(p.handClick(a), false);
  a.click();
  assert.deepStrictEqual(p.calls, [['navigate', 'https://example.org/']]);
});
