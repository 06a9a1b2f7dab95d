#!/usr/bin/env python3
"""Stand-in for the protobuf release site that grpcDownload fetches protoc from (this machine has
no network). Usage: protobuf-releases.py PORT, then point the grpc block's protoReleaseUrl at
http://localhost:PORT. GET /v{V}/protoc-{V}-{os}-{arch}.zip answers a zip made from Maven Central
through Maven's own client: com.google.protobuf:protoc:{V}:exe:{os}-{arch} as bin/protoc, and the
google/protobuf/*.proto files of com.google.protobuf:protobuf-java:{V} under include/. A version or
platform that Maven Central lacks answers 404."""
import io, re, subprocess, sys, tempfile, zipfile
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path


def fetch(artifact, directory):
    return subprocess.run(['mvn', '-q', '-B', 'dependency:copy', f'-Dartifact={artifact}', f'-DoutputDirectory={directory}'],
                          cwd=directory, stdout=subprocess.DEVNULL).returncode == 0


class Releases(BaseHTTPRequestHandler):
    def do_GET(self):
        m = re.fullmatch(r'/v([\w.-]+)/(protoc-\1-(\w+)-(\w+)\.zip)', self.path)
        body = io.BytesIO()
        with tempfile.TemporaryDirectory() as tmp:
            # Maven names the Arm architecture aarch_64.
            if not m or not fetch(f'com.google.protobuf:protoc:{m[1]}:exe:{m[3]}-{m[4].replace("aarch64", "aarch_64")}', tmp) \
                    or not fetch(f'com.google.protobuf:protobuf-java:{m[1]}', tmp):
                return self.send_error(404)
            with zipfile.ZipFile(body, 'w') as out:
                out.write(next(Path(tmp).glob('protoc-*.exe')), 'bin/protoc')
                with zipfile.ZipFile(next(Path(tmp).glob('protobuf-java-*.jar'))) as jar:
                    for name in jar.namelist():
                        if re.fullmatch(r'google/protobuf/[^/]+\.proto', name):
                            out.writestr('include/' + name, jar.read(name))
        self.send_response(200)
        self.send_header('Content-Disposition', f'attachment; filename={m[2]}')
        self.send_header('Content-Length', str(body.tell()))
        self.end_headers()
        self.wfile.write(body.getvalue())


HTTPServer(('localhost', int(sys.argv[1])), Releases).serve_forever()
