// Injected into HBO pages: runs Stay's commands on the page's video and reports its state.
(function () {
  if (window.__stayHbo) return;
  // Looked up on each use: the player appears after the page loads and may be replaced.
  function video() { return document.querySelector('video'); }

  function report() {
    var v = video();
    if (!v) return;
    window.__TAURI_INTERNALS__.invoke('hbo_report', { state: {
      playing: !v.paused, currentTime: v.currentTime, duration: v.duration || 0,
      volume: v.volume, rate: v.playbackRate } });
  }
  // Media events don't bubble, so they are caught on their way down.
  ['play', 'pause', 'timeupdate', 'durationchange', 'volumechange', 'ratechange', 'seeking', 'seeked', 'ended']
    .forEach(function (type) { document.addEventListener(type, report, true); });

  window.__stayHbo = {
    cmd: function (action, value) {
      var v = video();
      if (!v) return;
      switch (action) {
        case 'play': v.play().catch(function () {}); break;
        case 'pause': v.pause(); break;
        case 'volume': v.volume = value; break;
        case 'rate': v.playbackRate = value; break;
        case 'seek': v.currentTime = value; break;
        case 'controls': v.controls = !!value; break;
        case 'overlay':
          // The page's own UI over the video sits beside it in the player's box.
          Array.prototype.forEach.call(v.parentNode.children, function (e) {
            if (e !== v) e.style.visibility = value ? '' : 'hidden';
          });
          break;
      }
    }
  };
})();
