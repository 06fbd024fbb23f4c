#!/bin/bash
# Stand-in for INSTALL_DIR/bin/mountCleanup.sh DIR: removes the empty folders under /sppvadp that
# are not mount points and writes what it did to DIR/<yyyy_MM_dd_HH_mm_ss>.
dir=${1:?usage: mountCleanup.sh DIR}
mkdir -p "$dir"
log="$dir/$(date +%Y_%m_%d_%H_%M_%S)"
echo "mount cleanup started $(date)" >> "$log"
if [ -d /sppvadp ]; then
  for d in /sppvadp/*/; do
    [ -d "$d" ] || continue
    if mountpoint -q "$d"; then
      echo "kept mount point $d" >> "$log"
    elif rmdir "$d" 2>/dev/null; then
      echo "removed $d" >> "$log"
    fi
  done
fi
echo "mount cleanup done" >> "$log"
