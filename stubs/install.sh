#!/bin/bash
# Stand-in for the installer: lays out an install dir for the service with the stand-ins of this
# folder. Usage: stubs/install.sh INSTALL_DIR
set -e
dir=${1:?usage: install.sh INSTALL_DIR}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$dir/bin" "$dir/etc" "$dir/config" "$dir/core" "$dir/logs"
install -m 755 "$here/vmdkbackup" "$here/mountCleanup.sh" "$dir/bin/"
[ -f "$dir/etc/vmdkbackup.conf" ] || cp "$here/../src/main/etc/vmdkbackup.conf" "$dir/etc/vmdkbackup.conf"
[ -s "$dir/config/apitoken" ] || openssl rand -hex 24 > "$dir/config/apitoken"
