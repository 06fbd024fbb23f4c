#!/bin/bash
# Starts the service with the stand-ins of this folder: lays out INSTALL_DIR if it is missing,
# starts the backup-server stand-in on BACKUP_SERVER_PORT, then runs the jar in the foreground.
# Usage: stubs/start.sh INSTALL_DIR [BACKUP_SERVER_PORT]   (build the jar first: mvn package)
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=$(mkdir -p "${1:?usage: start.sh INSTALL_DIR [BACKUP_SERVER_PORT]}" && cd "$1" && pwd)
port=${2:-8443}
[ -x "$dir/bin/vmdkbackup" ] || bash "$here/install.sh" "$dir"
rm -f "$dir/etc/spp-server-cert.pem"
python3 "$here/backup_server.py" "$port" "$dir" >> "$dir/logs/backup_server.log" 2>&1 &
trap "kill $! 2>/dev/null" EXIT
for i in $(seq 50); do [ -s "$dir/etc/spp-server-cert.pem" ] && break; sleep 0.2; done
java -DINSTALL_DIR="$dir" -DRMQ_SERVER_HOST="localhost:$port" -DVADP_VERSION="${VADP_VERSION:-dev}" \
  -DINSTANCE_ID="${INSTANCE_ID:-$(hostname)}" -jar "$here"/../target/vmdkbackup-*.jar
