// Stand-in MRAID script: the smallest mraid/mraidbridge pair the SDK's MRAID view talks to.
(function () {
  var state = 'loading', listeners = {};
  function send(cmd, query) { window.location.href = 'mraid://' + cmd + (query ? '?' + query : ''); }
  function fire(evt, args) { (listeners[evt] || []).slice().forEach(function (f) { f.apply(null, args || []); }); }
  window.mraid = {
    getVersion: function () { return '2.0'; },
    getState: function () { return state; },
    isViewable: function () { return true; },
    addEventListener: function (e, f) { (listeners[e] = listeners[e] || []).push(f); },
    removeEventListener: function (e, f) { listeners[e] = (listeners[e] || []).filter(function (g) { return g !== f; }); },
    open: function (url) { send('open', 'url=' + encodeURIComponent(url)); },
    close: function () { send('close'); },
    expand: function () { send('expand'); },
    useCustomClose: function (b) { send('useCustomClose', 'useCustomClose=' + !!b); },
    playVideo: function (url) { send('playVideo', 'url=' + encodeURIComponent(url)); }
  };
  window.mraidbridge = {
    fireReadyEvent: function () { if (state === 'loading') state = 'default'; fire('ready'); },
    fireChangeEvent: function (p) { if (p && p.state) { state = p.state; fire('stateChange', [state]); } },
    fireErrorEvent: function (msg, action) { fire('error', [msg, action]); },
    nativeCallComplete: function (cmd) {},
    fireShakeEvent: function () { fire('shake'); },
    fireTiltEvent: function (x, y, z) { fire('tiltChange', [x, y, z]); },
    fireHeadingEvent: function (h) { fire('headingChange', [h]); }
  };
})();
