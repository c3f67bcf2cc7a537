#!/usr/bin/env python3
"""Stand-in for the ixtedor production server (the mobile tasks API, /tasks/api_mobile_tasks.php)
for local runs and tests. State lives in memory only, seeded from seed.json at start; nothing is
written back. It answers the actions, fields and errors that the app's Api class uses.

    python3 stubs/server.py --port 8765 [--seed stubs/seed.json] [--apk PATH] [--app-version X.Y.Z]

Listens on 127.0.0.1 (--port 0 picks a free port) and prints one line "ready <port>" once listening.
Also serves /tasks/attachment.php?id=N (memo attachments) and /tasks/app.apk (the --apk file).
"""
import argparse, calendar, datetime as dt, json, mimetypes, os, re, secrets, signal, sys
import threading, traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

API = "/tasks/api_mobile_tasks.php"
UPGRADE_URL = "https://ixtedor.example/subscriptions.php"
STATUSES = ("pending", "in_progress", "completed")
RECURRENCES = ("none", "daily", "weekly", "monthly", "yearly")
DEFAULT_COLOR = "#3b82f6"
TASK_FIELDS = ("title", "description", "due_date", "status", "project_id", "visibility",
               "recurrence_type", "recurrence")
PUBLIC = ("pair", "version")  # actions that need no token
NEW_TASK = {"description": "", "status": "pending", "due_date": None, "project_id": None,
            "visibility": "private", "recurrence_type": "none", "recurrence": {}, "completed_at": None}
NEW_MEMO = {"title": "", "text": "", "html": "", "formatted": False, "category_id": None,
            "visibility": "private"}


class ApiError(Exception):
    def __init__(self, status, code, error, **extra):
        super().__init__(error)
        self.status = status
        self.body = {"success": False, "error": error, "code": code, **extra}


def bad(error):
    return ApiError(400, "bad_input", error)


def now_iso():
    return dt.datetime.now().isoformat(timespec="seconds")


def is_int(x, lo, hi=2**53):
    return isinstance(x, int) and not isinstance(x, bool) and lo <= x <= hi


def is_day(s):
    try:
        return bool(re.fullmatch(r"\d{4}-\d\d-\d\d", s) and dt.date.fromisoformat(s))
    except (TypeError, ValueError):
        return False


def int_id(x):
    """An id from the body: absent, null or 0 give 0."""
    if x in (None, "", 0):
        return 0
    if is_int(x, 1):
        return x
    if isinstance(x, str) and x.isdigit():
        return int(x)
    raise bad("Identifiant invalide.")


def int_list(xs, lo, hi, error):
    if xs is None:
        return []
    if not isinstance(xs, list) or not all(is_int(x, lo, hi) for x in xs):
        raise bad(error)
    return sorted(set(xs))


def check_recurrence(kind, rec):
    if kind not in RECURRENCES:
        raise bad("Type de répétition inconnu.")
    if not isinstance(rec := rec or {}, dict):
        raise bad("Règle de répétition invalide.")
    if kind == "weekly":
        n = rec.get("interval", 1)
        if not is_int(n, 1):
            raise bad("L'intervalle en semaines doit être au moins 1.")
        return {"days": int_list(rec.get("days"), 1, 7, "Jours de la semaine invalides (1 à 7)."),
                "interval": n}
    if kind == "monthly":
        day = rec.get("day")
        if not is_int(day, 1, 31):
            raise bad("Jour du mois invalide (1 à 31).")
        return {"day": day, "months": int_list(rec.get("months"), 1, 12, "Mois invalides (1 à 12).")}
    return {}


def next_due(task):
    """Due day of the occurrence after this one, from its due day (or today)."""
    base = dt.date.fromisoformat(task["due_date"]) if task["due_date"] else dt.date.today()
    kind, rec = task["recurrence_type"], task["recurrence"]
    if kind == "daily":
        return base + dt.timedelta(days=1)
    if kind == "weekly":
        wd = base.isoweekday()
        days = rec.get("days") or [wd]
        later = [d for d in days if d > wd]
        if later:
            return base + dt.timedelta(days=min(later) - wd)
        monday = base - dt.timedelta(days=wd - 1)
        return monday + dt.timedelta(weeks=rec.get("interval", 1), days=min(days) - 1)
    if kind == "monthly":
        months = rec.get("months") or range(1, 13)
        y, m = base.year, base.month
        while True:  # ends within 13 months: every listed month has the day, clamped
            if m in months:
                c = dt.date(y, m, min(rec["day"], calendar.monthrange(y, m)[1]))
                if c > base:
                    return c
            y, m = (y + 1, 1) if m == 12 else (y, m + 1)
    # yearly; 29 February falls back to the 28th
    return base.replace(year=base.year + 1, day=28 if (base.month, base.day) == (2, 29) else base.day)


class State:
    def __init__(self, seed, app_version, apk):
        start, now = dt.date.today(), dt.datetime.now()

        def day(n):
            return None if n is None else (start + dt.timedelta(days=n)).isoformat()

        def stamp(n):
            return (now + dt.timedelta(days=n)).isoformat(timespec="seconds")

        self.lock = threading.Lock()
        self.app_version = app_version or seed["app_version"]
        self.apk = apk
        self.accounts, self.tokens, self.codes = {}, {}, {}
        for a in seed["accounts"]:
            self.accounts[a["id"]] = {**a, "trial_ends": day(a.get("trial_ends"))}
            self.tokens[a["token"]] = a["id"]
            self.codes.update({c: a["id"] for c in a.get("codes", [])})
        self.projects = {p["id"]: {"visibility": "private", **p} for p in seed["projects"]}
        self.categories = {c["id"]: {"parent_id": None, "visibility": "private", **c}
                           for c in seed["categories"]}
        self.tasks, self.memos, self.attachments = {}, {}, {}
        for t in seed["tasks"]:
            t = {**NEW_TASK, **t, "due_date": day(t.get("due"))}
            t["completed_at"] = stamp(-1) if t["status"] == "completed" else None
            self.tasks[t["id"]] = t
        for m in seed["memos"]:
            m = {**NEW_MEMO, **m, "updated_at": stamp(m.get("updated", 0))}
            for a in m.pop("attachments", []):
                data = (a["content"].encode() if "content" in a
                        else bytes(i % 256 for i in range(a["size"])))
                self.attachments[a["id"]] = {"id": a["id"], "memo_id": m["id"], "name": a["name"],
                                             "data": data}
            self.memos[m["id"]] = m
        self.last_id = {id(t): max(t, default=0) for t in  # last id given, per table
                        (self.tasks, self.memos, self.projects, self.categories)}

    def new_id(self, table):
        self.last_id[id(table)] += 1
        return self.last_id[id(table)]

    # --- accounts and sharing

    def auth(self, token):
        if not token:
            raise ApiError(401, "auth_required",
                           "Aucun compte connecté : saisissez un code d'appairage.")
        acc = self.accounts.get(self.tokens.get(token))
        if acc is None:
            raise ApiError(401, "invalid_token",
                           "Jeton inconnu ou révoqué : appairez de nouveau ce téléphone.")
        if acc["trial_ends"] and acc["trial_ends"] < dt.date.today().isoformat():
            raise ApiError(403, "trial_expired", "Votre période d'essai est terminée.",
                           upgrade_url=UPGRADE_URL)
        return acc

    @staticmethod
    def share_options(acc):
        return (["private"] + (["couple"] if acc.get("partner") else [])
                + (["foyer"] if acc.get("household") else []))

    def check_visibility(self, acc, v):
        v = v or "private"
        if v not in self.share_options(acc):
            raise bad(f"Partage « {v} » indisponible pour ce compte.")
        return v

    def can_see(self, item, acc):
        owner, v = self.accounts[item["owner"]], item["visibility"]
        return (owner is acc or v == "couple" and owner.get("partner") == acc["id"]
                or v == "foyer" and owner.get("household") is not None
                and owner.get("household") == acc.get("household"))

    def find(self, table, ident, acc, what, own=False):
        """The item with that id, which acc may see (own: may change)."""
        ident = int_id(ident)
        if not ident:
            raise bad("Identifiant manquant.")
        item = table.get(ident)
        if item is None:
            raise ApiError(404, "not_found", f"{what} introuvable.")
        if own and item["owner"] != acc["id"]:
            raise ApiError(403, "forbidden", "Seul son propriétaire peut modifier cet élément.")
        if not self.can_see(item, acc):
            raise ApiError(403, "forbidden", "Cet élément n'est pas partagé avec vous.")
        return item

    def visible(self, table, acc):
        return [x for x in table.values() if self.can_see(x, acc)]

    # --- JSON objects

    def shared(self, item, acc, named=False):
        res = {"visibility": item["visibility"], "mine": item["owner"] == acc["id"]}
        return {**res, "owner_name": self.accounts[item["owner"]]["name"]} if named else res

    def project_json(self, p, acc):
        return {"id": p["id"], "name": p["name"], "color": p["color"], **self.shared(p, acc)}

    def label(self, c):
        names = [c["name"]]
        while c["parent_id"] in self.categories:
            c = self.categories[c["parent_id"]]
            names.insert(0, c["name"])
        return " › ".join(names)

    def category_json(self, c, acc):
        return {"id": c["id"], "parent_id": c["parent_id"], "name": c["name"],
                "label": self.label(c), "color": c["color"], **self.shared(c, acc)}

    def task_json(self, t, acc):
        p = self.projects.get(t["project_id"])
        return {"id": t["id"], "title": t["title"], "description": t["description"],
                "status": t["status"], "due_date": t["due_date"], "project_id": t["project_id"],
                "project": p and p["name"], "project_color": p and p["color"],
                "recurrence_type": t["recurrence_type"], "recurrence": t["recurrence"],
                **self.shared(t, acc, True), "completed_at": t["completed_at"]}

    def memo_json(self, m, acc, base):
        c = self.categories.get(m["category_id"])
        atts = [{"id": a["id"], "name": a["name"], "size": len(a["data"]),
                 "url": f"{base}/tasks/attachment.php?id={a['id']}"}
                for a in self.attachments.values() if a["memo_id"] == m["id"]]
        return {"id": m["id"], "title": m["title"], "text": m["text"], "html": m["html"],
                "formatted": m["formatted"], "category_id": m["category_id"],
                "category": c and self.label(c), "category_color": c and c["color"],
                **self.shared(m, acc, True), "updated_at": m["updated_at"], "attachments": atts}

    def app_json(self, base):
        return {"version": self.app_version, "url": f"{base}/tasks/app.apk"}

    # --- actions: a_<name>(account or None, body, base url) -> answer without "success"

    def call(self, action, token, body, base):
        handler = getattr(self, "a_" + action, None)
        if handler is None:
            raise ApiError(400, "unknown_action", f"Action inconnue : « {action or '?'} ».")
        with self.lock:
            acc = None if action in PUBLIC else self.auth(token)
            return {"success": True, **handler(acc, body, base)}

    def a_pair(self, acc, b, base):
        code = str(b.get("code") or "").strip().upper()
        if not code:
            raise bad("Saisissez le code d'appairage.")
        owner = self.codes.pop(code, None)
        if owner is None:
            raise ApiError(400, "invalid_code", "Code d'appairage inconnu ou déjà utilisé.")
        token = "pbt_" + secrets.token_hex(20)
        self.tokens[token] = owner
        return {"token": token, "user": self.accounts[owner]["name"]}

    def a_ping(self, acc, b, base):
        res = {"user": acc["name"], "share_options": self.share_options(acc),
               "app": self.app_json(base)}
        if acc.get("warning"):
            res["warning"] = acc["warning"]
        return res

    def a_version(self, acc, b, base):
        return {"app": self.app_json(base)}

    def a_list_tasks(self, acc, b, base):
        tasks = sorted(self.visible(self.tasks, acc),
                       key=lambda t: (t["due_date"] is None, t["due_date"] or "", t["id"]))
        return {"today": dt.date.today().isoformat(),
                "tasks": [self.task_json(t, acc) for t in tasks],
                "projects": [self.project_json(p, acc) for p in
                             sorted(self.visible(self.projects, acc), key=lambda p: p["name"])]}

    def a_save_task(self, acc, b, base):
        tid = int_id(b.get("id"))
        old = (self.find(self.tasks, tid, acc, "Tâche", own=True) if tid
               else {**NEW_TASK, "owner": acc["id"]})
        t = {**old, **{k: b[k] for k in TASK_FIELDS if k in b}}
        if not isinstance(t.get("title"), str) or not t["title"].strip():
            raise bad("Le titre est obligatoire.")
        t["title"], t["description"] = t["title"].strip(), str(t["description"] or "")
        t["due_date"] = t["due_date"] or None
        if t["due_date"] is not None and not is_day(t["due_date"]):
            raise bad("Date d'échéance invalide (AAAA-MM-JJ).")
        if t["status"] not in STATUSES:
            raise bad("Statut inconnu.")
        if int_id(t["project_id"]):
            t["project_id"] = self.find(self.projects, t["project_id"], acc, "Projet")["id"]
        else:
            t["project_id"] = None
        t["visibility"] = self.check_visibility(acc, t["visibility"])
        t["recurrence"] = check_recurrence(t["recurrence_type"], t["recurrence"])
        t["id"] = tid or self.new_id(self.tasks)
        self.tasks[t["id"]] = t
        nxt = self.settle(t, old["status"])
        return {"task": self.task_json(t, acc), "next_due": nxt}

    def a_set_status(self, acc, b, base):
        t = self.find(self.tasks, b.get("id"), acc, "Tâche", own=True)
        status = b.get("status")
        if status not in STATUSES:
            raise bad("Statut inconnu.")
        was, t["status"] = t["status"], status
        nxt = self.settle(t, was)
        return {"task": self.task_json(t, acc), "next_due": nxt}

    def settle(self, t, was):
        """completed_at after t's status changed from was; a repeating task that becomes completed
        gets its next occurrence, a new pending task, whose due day is returned (else None)."""
        nxt = None
        if t["status"] != "completed":
            t["completed_at"] = None
        elif was != "completed":
            t["completed_at"] = now_iso()
            if t["recurrence_type"] != "none":
                nxt = next_due(t).isoformat()
                new = {**t, "id": self.new_id(self.tasks), "status": "pending", "due_date": nxt,
                       "completed_at": None, "recurrence": dict(t["recurrence"])}
                self.tasks[new["id"]] = new
        return nxt

    def a_delete_item(self, acc, b, base):
        kind = b.get("type")
        if kind not in ("task", "memo"):
            raise bad("Type d'élément inconnu (task ou memo).")
        if b.get("confirm") != "delete":
            raise ApiError(400, "confirm_required", "Suppression non confirmée.")
        table = self.tasks if kind == "task" else self.memos
        item = self.find(table, b.get("id"), acc, "Tâche" if kind == "task" else "Mémo", own=True)
        del table[item["id"]]
        if kind == "memo":
            self.attachments = {k: a for k, a in self.attachments.items()
                                if a["memo_id"] != item["id"]}
        return {}

    def a_list_memos(self, acc, b, base):
        memos = sorted(self.visible(self.memos, acc), key=lambda m: m["updated_at"], reverse=True)
        return {"memos": [self.memo_json(m, acc, base) for m in memos],
                "categories": [self.category_json(c, acc) for c in
                               sorted(self.visible(self.categories, acc), key=self.label)]}

    def a_save_memo(self, acc, b, base):
        mid = int_id(b.get("id"))
        old = (self.find(self.memos, mid, acc, "Mémo", own=True) if mid
               else {**NEW_MEMO, "owner": acc["id"]})
        m = {**old, **{k: b[k] for k in ("title", "text", "category_id", "visibility") if k in b}}
        m["title"], m["text"] = str(m["title"] or "").strip(), str(m["text"] or "")
        if not m["title"] and not m["text"].strip():
            raise bad("Le mémo est vide : saisissez un titre ou un texte.")
        if int_id(m["category_id"]):
            m["category_id"] = self.find(self.categories, m["category_id"], acc, "Catégorie")["id"]
        else:
            m["category_id"] = None
        m["visibility"] = self.check_visibility(acc, m["visibility"])
        # This action saves plain text: any formatted version is dropped.
        m.update(formatted=False, html="", updated_at=now_iso(), id=mid or self.new_id(self.memos))
        self.memos[m["id"]] = m
        return {"memo": self.memo_json(m, acc, base)}

    def named(self, acc, b, table, what):
        """A new project or category of acc, from its name, color and visibility."""
        name = str(b.get("name") or "").strip()
        if not name:
            raise bad(f"Le nom {what} est obligatoire.")
        color = str(b.get("color") or DEFAULT_COLOR).lower()
        if not re.fullmatch(r"#[0-9a-f]{6}", color):
            raise bad("Couleur invalide (#rrggbb).")
        visibility = self.check_visibility(acc, b.get("visibility"))
        return {"id": self.new_id(table), "owner": acc["id"], "name": name, "color": color,
                "visibility": visibility}

    def a_save_project(self, acc, b, base):
        p = self.named(acc, b, self.projects, "du projet")
        self.projects[p["id"]] = p
        return {"project": self.project_json(p, acc)}

    def a_save_category(self, acc, b, base):
        parent = (self.find(self.categories, b["parent_id"], acc, "Catégorie parente")["id"]
                  if int_id(b.get("parent_id")) else None)
        c = {**self.named(acc, b, self.categories, "de la catégorie"), "parent_id": parent}
        self.categories[c["id"]] = c
        return {"category": self.category_json(c, acc)}

    def attachment(self, ident, token):
        """(name, bytes) of an attachment that the token's account may see."""
        with self.lock:
            acc = self.auth(token)
            a = self.attachments.get(int_id(ident))
            if a is None:
                raise ApiError(404, "not_found", "Pièce jointe introuvable.")
            self.find(self.memos, a["memo_id"], acc, "Mémo")
            return a["name"], a["data"]


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        base = "http://" + (self.headers.get("Host") or f"127.0.0.1:{self.server.server_port}")
        auth = self.headers.get("Authorization") or ""
        token = auth[7:].strip() if auth[:7].lower() == "bearer " else None
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        state = self.server.state
        try:
            if url.path == API:
                action = query.get("action", [""])[0]
                body = {}
                if self.command == "POST":
                    try:
                        body = json.loads(raw.decode("utf-8"))
                    except ValueError:
                        body = None
                    if not isinstance(body, dict):
                        raise bad("Requête invalide : un objet JSON est attendu.")
                return self.json(200, state.call(action, token, body, base))
            if url.path == "/tasks/attachment.php":
                name, data = state.attachment(query.get("id", [""])[0], token)
                ctype = mimetypes.guess_type(name)[0] or "application/octet-stream"
                return self.send(200, data, ctype + ("; charset=utf-8" if ctype[:5] == "text/" else ""),
                                 ("Content-Disposition", f"attachment; filename*=UTF-8''{quote(name)}"))
            if url.path == "/tasks/app.apk":
                if not state.apk or not os.path.isfile(state.apk):
                    raise ApiError(404, "not_found", "Aucune application à télécharger.")
                with open(state.apk, "rb") as f:
                    return self.send(200, f.read(), "application/vnd.android.package-archive")
            raise ApiError(404, "not_found", "Adresse inconnue.")
        except ApiError as e:
            self.json(e.status, e.body)
        except Exception:
            traceback.print_exc()
            self.json(500, {"success": False, "error": "Erreur interne du serveur.", "code": "server_error"})

    do_POST = do_GET

    def send(self, status, data, ctype, *headers):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"),
                  "application/json; charset=utf-8")


class Server(ThreadingHTTPServer):
    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], ConnectionError):  # a client hanging up is no news
            super().handle_error(request, client_address)


def main():
    ap = argparse.ArgumentParser(description="Stand-in ixtedor mobile tasks API.")
    ap.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                   "seed.json"))
    ap.add_argument("--apk", help="file served at /tasks/app.apk")
    ap.add_argument("--app-version", help="version announced instead of the seed's app_version")
    args = ap.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        seed = json.load(f)
    server = Server(("127.0.0.1", args.port), Handler)
    server.state = State(seed, args.app_version, args.apk)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("ready", server.server_port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
