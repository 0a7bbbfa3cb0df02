/*
 * 注入到每个门户页面的会话桥与拦截脚本。MainActivity 在其前面写入 window.__ZX_SESSION 与
 * window.__ZX_APP。
 * Session bridge: each stored session value goes into the page's localStorage under the same key,
 * where the portal page looks for the signed-in user. Interception: a request of the page
 * (XMLHttpRequest or fetch) that comes back 401 means the session expired, so the ZhixunSession
 * plugin logs out and the native login screen returns with its expiry notice. Without
 * document-start scripts the app injects this at a page's start and again at its finish, so the
 * requests are hooked only once per page.
 */
(function () {
  // 会话桥
  var session = window.__ZX_SESSION || {};
  Object.keys(session).forEach(function (key) {
    window.localStorage.setItem(key, String(session[key]));
  });

  // 拦截层:每页只挂一次
  if (window.__ZX_HOOKED) return;
  window.__ZX_HOOKED = true;

  var loggedOut = false;
  function expire() {
    if (loggedOut) return;
    loggedOut = true;
    window.Capacitor.nativePromise('ZhixunSession', 'logout', { expired: true });
  }

  var send = XMLHttpRequest.prototype.send;
  XMLHttpRequest.prototype.send = function () {
    this.addEventListener('loadend', function () {
      if (this.status === 401) expire();
    });
    return send.apply(this, arguments);
  };

  var fetch = window.fetch;
  window.fetch = function () {
    return fetch.apply(this, arguments).then(function (response) {
      if (response.status === 401) expire();
      return response;
    });
  };
})();
