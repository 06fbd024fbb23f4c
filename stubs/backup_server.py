#!/usr/bin/python3
# Stand-in for the backup server that drives this service and that it calls back over HTTPS.
# Usage: backup_server.py PORT INSTALL_DIR
# It makes its own self-signed certificate (localhost, 127.0.0.1) with openssl, writes it to
# INSTALL_DIR/etc/spp-server-cert.pem, and answers only what the service calls:
#   GET  /api/site                         200 with a list of sites when X-Endeavour-Sessionid is
#                                          present and not empty, else 401
#   POST /api/vsphere/vmbackupstatus/UUID  401 without that header, else prints the uuid, the
#                                          session and the body, and answers 200
import http.server
import json
import os
import ssl
import subprocess
import sys
import tempfile

STATUS_PATH = "/api/vsphere/vmbackupstatus/"


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def session(self):
        return self.headers.get("X-Endeavour-Sessionid") or ""

    def do_GET(self):
        if self.path.split("?")[0] != "/api/site":
            return self.answer(404, {"error": "not found"})
        if not self.session():
            return self.answer(401, {"error": "no session"})
        self.answer(200, {"sites": [{"id": "1000", "name": "Primary"}]})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        if not self.path.startswith(STATUS_PATH):
            return self.answer(404, {"error": "not found"})
        if not self.session():
            return self.answer(401, {"error": "no session"})
        uuid = self.path[len(STATUS_PATH):]
        print("vmbackupstatus uuid=%s session=%s body=%s" % (uuid, self.session(), body), flush=True)
        self.answer(200, {})


def main(port, install_dir):
    work = tempfile.mkdtemp(prefix="backup_server_")
    key, cert = os.path.join(work, "key.pem"), os.path.join(work, "cert.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    os.makedirs(os.path.join(install_dir, "etc"), exist_ok=True)
    with open(cert) as f, open(os.path.join(install_dir, "etc", "spp-server-cert.pem"), "w") as g:
        g.write(f.read())
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("backup server stand-in on https://localhost:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(int(sys.argv[1]), sys.argv[2])
