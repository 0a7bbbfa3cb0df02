// Stand-in for the 智寻库存 portal API (not the real server): the calls the Android app makes,
// done for real on the users in portal-data.json. Sent SMS codes are printed instead of texted.
// Start: node stubs/portal.js (PORT, default 8000; 0 takes a free one); the app's API base is
// then http://127.0.0.1:PORT/api (system property zhixun.api).
'use strict';
const http = require('http');
const crypto = require('crypto');
const data = require('./portal-data.json');

const codes = new Map();   // phone → SMS code waiting to be used
const tokens = new Map();  // access token → user

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

function issueTokens(user) {
  const access = crypto.randomBytes(16).toString('hex');
  tokens.set(access, user);
  return { access, refresh: crypto.randomBytes(16).toString('hex') };
}

function bearerUser(req) {
  const m = /^Bearer (\S+)$/.exec(req.headers.authorization || '');
  return m ? tokens.get(m[1]) : undefined;
}

const routes = {
  'POST /api/auth/login/'(body) {
    if (!body.username || !body.password) return [400, { detail: '请输入用户名和密码' }];
    const user = data.users.find(u => u.username === body.username || u.phone === body.username);
    if (!user || user.password !== body.password) return [401, { detail: '用户名或密码错误' }];
    return [200, issueTokens(user)];
  },
  'POST /api/auth/send-phone-code/'(body) {
    if (body.purpose !== 'login') return [400, { detail: '不支持的验证码用途' }];
    if (!data.users.some(u => u.phone === body.phone)) return [400, { detail: '该手机号未注册' }];
    const code = String(crypto.randomInt(100000, 1000000));
    codes.set(body.phone, code);
    console.log(`SMS ${body.phone} ${code}`);
    return [200, { detail: '验证码已发送' }];
  },
  'POST /api/auth/login/phone/'(body) {
    if (!body.phone || !body.code) return [400, { detail: '请输入手机号和验证码' }];
    if (codes.get(body.phone) !== String(body.code)) return [400, { detail: '验证码错误或已过期' }];
    codes.delete(body.phone);
    return [200, issueTokens(data.users.find(u => u.phone === body.phone))];
  },
  'GET /api/auth/profile/'(body, user) {
    const { id, username, name, phone } = user;
    return [200, { id, username, name, phone, is_platform_admin: !!user.is_platform_admin }];
  },
  'GET /api/auth/company/'(body, user) {
    const company = data.companies[user.company];
    return company ? [200, company] : [404, { detail: '未加入企业' }];
  },
  'GET /api/app/version/'() {
    return [200, data.app];
  },
};
const signedIn = new Set(['GET /api/auth/profile/', 'GET /api/auth/company/']);

const server = http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', chunk => { raw += chunk; });
  req.on('end', () => {
    const key = `${req.method} ${req.url.split('?')[0]}`;
    const route = routes[key];
    if (!route) return send(res, 404, { detail: '未找到' });
    let body = {};
    try { if (raw) body = JSON.parse(raw); } catch (e) { return send(res, 400, { detail: '请求体不是 JSON' }); }
    const user = bearerUser(req);
    if (signedIn.has(key) && !user) return send(res, 401, { detail: '身份认证信息未提供或已失效' });
    const [status, answer] = route(body, user);
    send(res, status, answer);
  });
});

server.listen(Number(process.env.PORT || 8000), '127.0.0.1', () => {
  console.log(`portal stand-in listening on http://127.0.0.1:${server.address().port}/api`);
});
