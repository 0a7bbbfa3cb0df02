// Runs src/main/assets/zx-inject.js as MainActivity's fallback path does (at a page's start and
// again at its finish) in a fake page: localStorage, XMLHttpRequest, fetch and Capacitor's bridge.
'use strict';
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const vm = require('vm');

const script = fs.readFileSync(`${__dirname}/../src/main/assets/zx-inject.js`, 'utf8');

function page(status) {
  const calls = [];
  const window = {
    __ZX_SESSION: { token: 'tok', userInfo: '{"id":2}' },
    stored: {},
    localStorage: { setItem: (k, v) => { window.stored[k] = v; } },
    fetch: async () => ({ status }),
    Capacitor: { nativePromise: (...call) => calls.push(JSON.stringify(call)) },
    XMLHttpRequest: class {
      addEventListener(type, fn) { this.loadend = fn; }
      send() { this.status = status; this.loadend(); }
    },
  };
  window.window = window;
  vm.createContext(window);
  vm.runInContext(script, window);
  vm.runInContext(script, window);
  return { window, calls };
}

test('bridges the session and logs out as expired, once, on a 401 of XMLHttpRequest or fetch', async () => {
  const logout = JSON.stringify(['ZhixunSession', 'logout', { expired: true }]);
  const fine = page(200);
  assert.deepStrictEqual({ ...fine.window.stored }, { token: 'tok', userInfo: '{"id":2}' });
  new fine.window.XMLHttpRequest().send();
  await fine.window.fetch('/api/stock/');
  assert.deepStrictEqual(fine.calls, []);

  const xhr = page(401);
  new xhr.window.XMLHttpRequest().send();
  new xhr.window.XMLHttpRequest().send();
  assert.deepStrictEqual(xhr.calls, [logout]);

  const fetched = page(401);
  assert.strictEqual((await fetched.window.fetch('/api/stock/')).status, 401);
  assert.deepStrictEqual(fetched.calls, [logout]);
});
