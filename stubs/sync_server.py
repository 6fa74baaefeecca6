#!/usr/bin/env python3
"""Plain stand-in for the dialer sync server (the real one can't be had here).

In memory, on 127.0.0.1. Every request is a JSON POST with "action"; every reply a JSON object
with "ok". The phone's part is what ServerApi and SyncClient send; the PC's part (pc_list,
pc_command, pc_call, pc_view) gives the phone a list, a command or feedback on a call.
    python3 stubs/sync_server.py --port 8099 --mobile 9876543210 --code secret123
"""
import argparse
import json
import time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

TIME_FMT = "%d-%b-%Y %H:%M:%S"  # ServerApi's time format


class Store:
    def __init__(self, mobile, code):
        self.mobile, self.code = mobile, code
        self.session = False
        self.list = None  # {"ver", "name", "numbers"}
        self.list_ver = 0
        self.cmds = []  # (seq, action, opts, when)
        self.state = {}
        self.sheets = []
        self.calls = {}  # (n, t) -> {n, t, d, status, disp, note, cb_at}
        self.lock = Lock()

    def call(self, n, t):
        return self.calls.setdefault((n, t), {"n": n, "t": t, "d": 0, "status": "",
                                              "disp": "", "note": "", "cb_at": 0})

    def newest_first(self):
        def when(c):
            try:
                return datetime.strptime(c["t"], TIME_FMT)
            except ValueError:
                return datetime.min
        return sorted(self.calls.values(), key=when, reverse=True)

    def answer(self, req):
        action = req.get("action")
        if action == "owner_login":
            if req.get("mobile") == self.mobile and req.get("code") == self.code:
                self.session = True
                return {"ok": True}
            return {"ok": False, "error": "wrong mobile or code"}
        if req.get("code") != self.code:
            return {"ok": False, "error": "auth_failed"}
        if not self.session:
            return {"ok": False, "error": "login_required"}
        handler = getattr(self, "do_" + str(action), None)
        if handler is None:
            return {"ok": False, "error": "unknown action"}
        return dict(handler(req), ok=True)

    def do_phone_poll(self, req):
        self.state = req.get("state") or {}
        last = self.state.get("last")
        if last and last.get("n") and last.get("t"):
            c = self.call(last["n"], last["t"])
            c["d"], c["status"] = last.get("d", c["d"]), last.get("status", c["status"])
        res = {"list_ver": self.list_ver, "cmd_seq": self.cmds[-1][0] if self.cmds else 0}
        if self.list and (req.get("list_ver") != self.list_ver or req.get("phone_empty")):
            res["list"], res["list_name"] = self.list["numbers"], self.list["name"]
        newer = [c for c in self.cmds if c[0] > req.get("cmd_seq", -1)]
        if newer:
            seq, action, opts, when = newer[-1]
            res["cmd"] = {"action": action, "opts": opts, "age": int(time.time() - when)}
        return res

    def do_phone_upload(self, req):
        numbers = req.get("numbers") or []
        self.sheets.append({"name": req.get("name", ""), "numbers": numbers,
                            "contacts": req.get("contacts") or {}})
        return {"count": len(numbers)}

    def do_phone_calls(self, req):
        return {"calls": [{k: c[k] for k in ("n", "t", "d", "disp", "note", "cb_at")}
                          for c in self.newest_first()[:int(req.get("limit", 800))]]}

    def do_phone_disposition(self, req):
        c = self.call(req.get("n", ""), req.get("t", ""))
        c.update(disp=req.get("disp", ""), note=req.get("note", ""), cb_at=req.get("cb", 0))
        return {}

    def do_pc_list(self, req):
        self.list_ver += 1
        self.list = {"name": req.get("name", ""), "numbers": req.get("numbers") or []}
        return {"list_ver": self.list_ver}

    def do_pc_command(self, req):
        # "action" names the request, so the command comes as "cmd": {action, opts}, as the
        # phone gets it.
        cmd = req.get("cmd") or {}
        seq = len(self.cmds) + 1
        self.cmds.append((seq, cmd.get("action", ""), cmd.get("opts") or {}, time.time()))
        return {"cmd_seq": seq}

    def do_pc_call(self, req):
        c = self.call(req.get("n", ""), req.get("t", ""))
        c.update({k: req[k] for k in ("d", "disp", "note", "cb_at") if k in req})
        return {}

    def do_pc_view(self, req):
        return {"state": self.state, "sheets": self.sheets, "calls": self.newest_first(),
                "list": self.list}


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8099)
    p.add_argument("--mobile", required=True)
    p.add_argument("--code", required=True)
    a = p.parse_args()
    store = Store(a.mobile, a.code)

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            try:
                req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
                with store.lock:
                    res = store.answer(req)
            except (ValueError, AttributeError):
                res = {"ok": False, "error": "bad request"}
            out = json.dumps(res).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(out)))
            self.end_headers()
            self.wfile.write(out)

    ThreadingHTTPServer(("127.0.0.1", a.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
