#!/bin/bash
# 本机测试用第二个 SMB 服务器（网络页的“需要密码 / 登录”）：Debian 的 samba，只绑定 127.0.0.3:445，
# 拒绝访客与匿名，仅用户 smbtest / 密码 smbtest-pw（共享 private）。与 tools/samba-test.sh 的访客服务器
# （127.0.0.1）并存；配置、数据、日志全在 DIR（默认 /tmp/galrenia-samba-auth）下。
# Usage: tools/samba-auth-test.sh start|stop   （需要 root：445 端口、建用户）
set -euo pipefail
DIR=${SAMBA_AUTH_TEST_DIR:-/tmp/galrenia-samba-auth}
ADDR=127.0.0.3
running() { [ -f "$DIR/run/smbd.pid" ] && kill -0 "$(cat "$DIR/run/smbd.pid")" 2>/dev/null; }
case "${1:-start}" in
start)
  if running; then exit 0; fi
  command -v smbd >/dev/null || { DEBIAN_FRONTEND=noninteractive apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null; }
  mkdir -p "$DIR"/{run,lock,state,cache,private,share}
  cat >"$DIR/smb.conf" <<EOF
[global]
  server role = standalone server
  interfaces = $ADDR/8
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  map to guest = Never
  restrict anonymous = 2
  passdb backend = tdbsam:$DIR/private/passdb.tdb
  private dir = $DIR/private
  pid directory = $DIR/run
  lock directory = $DIR/lock
  state directory = $DIR/state
  cache directory = $DIR/cache
  ncalrpc dir = $DIR/run/ncalrpc
  log file = $DIR/smbd.log
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
[private]
  path = $DIR/share
  valid users = smbtest
  read only = no
  force user = root
EOF
  id smbtest >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbtest
  printf 'smbtest-pw\nsmbtest-pw\n' | smbpasswd -c "$DIR/smb.conf" -s -a smbtest >/dev/null
  smbd -D -s "$DIR/smb.conf"
  for _ in $(seq 50); do
    (exec 3<>/dev/tcp/$ADDR/445) 2>/dev/null && exit 0
    sleep 0.2
  done
  echo "smbd did not start, see $DIR/smbd.log" >&2; exit 1 ;;
stop)
  if running; then kill "$(cat "$DIR/run/smbd.pid")"; fi ;;
esac
