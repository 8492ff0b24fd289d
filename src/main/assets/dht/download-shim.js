// Installed in the page by DhtSetupPlugin. A click, by script or by hand, on an <a download> whose
// href is a blob: or data: URL is handed to DownloadSaver ("DHTNative"): begin(name, type), the
// bytes as base64 through append in chunks, then finish, or fail with the error's message.
(function () {
  var CHUNK = 192 * 1024;

  function isSave(a) {
    return a && a.hasAttribute('download') && /^(blob|data):/i.test(a.href);
  }

  function base64(bytes) {
    var s = '';
    for (var i = 0; i < bytes.length; i += 0x8000) {
      s += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    }
    return btoa(s);
  }

  async function save(a) {
    var id = '';
    try {
      var blob = await (await fetch(a.href)).blob();
      id = DHTNative.begin(a.getAttribute('download'), blob.type);
      if (!id) throw new Error('The file could not be started.');
      for (var i = 0; i < blob.size; i += CHUNK) {
        var bytes = new Uint8Array(await blob.slice(i, i + CHUNK).arrayBuffer());
        if (!DHTNative.append(id, base64(bytes))) throw new Error('The file could not be written.');
      }
      DHTNative.finish(id);
    } catch (e) {
      DHTNative.fail(id, String(e && e.message || e));
    }
  }

  var click = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () {
    if (isSave(this)) save(this); else click.call(this);
  };
  document.addEventListener('click', function (e) {
    var a = e.target.closest && e.target.closest('a');
    if (!isSave(a)) return;
    e.preventDefault();
    save(a);
  }, true);
})();
