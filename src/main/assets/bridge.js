// Shared by the app's pages. Asynchronous ClassNoteNative calls take a request id and are answered
// through window.classnoteHandleResult(id, value, error, status); call() turns that into a Promise.
(function () {
  var pending = {}, seq = 0;
  window.classnoteHandleResult = function (id, value, error, status) {
    var waiting = pending[id];
    if (!waiting) return;
    delete pending[id];
    if (error == null) waiting.resolve(value);
    else { var failure = new Error(error); failure.status = status; waiting.reject(failure); }
  };
  window.call = function (start) {
    return new Promise(function (resolve, reject) {
      var id = 'r' + (++seq);
      pending[id] = { resolve: resolve, reject: reject };
      start(id);
    });
  };
  window.api = function (route, method, body) {
    return call(function (id) { ClassNoteNative.request(id, route, method || 'GET', body ? JSON.stringify(body) : ''); });
  };
  window.$ = function (id) { return document.getElementById(id); };
})();
