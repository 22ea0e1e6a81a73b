#!/bin/bash
# 在 127.0.0.1:PORT 上起一个真实的 WebDAV 服务器（Debian 的 rclone serve webdav，Basic 认证），
# 服务 DIR（缺省为新建的临时目录；不缓存目录，直接写进 DIR 的文件立即可见）。前台运行，Ctrl-C / 结束进程即停。
# 用法：tools/webdav-server.sh PORT USER PASSWORD [DIR]
set -euo pipefail
if [ $# -lt 3 ]; then echo "usage: $0 PORT USER PASSWORD [DIR]" >&2; exit 2; fi
port=$1 user=$2 pass=$3 dir=${4:-$(mktemp -d)}
if ! command -v rclone >/dev/null; then
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rclone >/dev/null
fi
echo "WebDAV: http://127.0.0.1:$port/ -> $dir" >&2
exec rclone serve webdav "$dir" --addr "127.0.0.1:$port" --user "$user" --pass "$pass" --config /dev/null --dir-cache-time 0s
