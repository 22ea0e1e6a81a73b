#!/bin/bash
# 本机测试用 SMB 服务器：Debian 的 samba（smbd），只绑定 lo / 127.0.0.1:445，不用 systemd。
#   共享 public  ：访客可读写（guest ok）
#   共享 private ：仅用户 smbtest / 密码 smbtest-pw
# 配置、数据、日志全在 DIR（默认 /tmp/galrenia-samba）下，机器上的 /etc/samba 不动。
# 第二个参数 auth：另起一个需要密码的服务器（网络页的“需要密码 / 登录”），只绑定 127.0.0.3:445，
# 拒绝访客与匿名，只有共享 private；DIR 默认 /tmp/galrenia-samba-auth。两者可并存。
# Usage: tools/samba-test.sh start|stop|status [auth]   （需要 root：445 端口、建用户）
set -euo pipefail
if [ "${2:-}" = auth ]; then
  DIR=${SAMBA_AUTH_TEST_DIR:-/tmp/galrenia-samba-auth}
  ADDR=127.0.0.3 IFACES=127.0.0.3/8
  GUEST_POLICY=$'map to guest = Never\n  restrict anonymous = 2'
  PUBLIC_SHARE=
else
  DIR=${SAMBA_TEST_DIR:-/tmp/galrenia-samba}
  ADDR=127.0.0.1 IFACES=lo
  GUEST_POLICY=$'map to guest = Bad User\n  guest account = nobody'
  PUBLIC_SHARE="[public]
  path = $DIR/public
  guest ok = yes
  read only = no
  force user = root"
fi
CONF=$DIR/smb.conf
USER_NAME=smbtest
USER_PASSWORD=smbtest-pw

running() { [ -f "$DIR/run/smbd.pid" ] && kill -0 "$(cat "$DIR/run/smbd.pid")" 2>/dev/null; }

case "${1:-start}" in
start)
  if running; then echo "smbd already running ($DIR)"; exit 0; fi
  if ! command -v smbd >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq && apt-get install -y -qq samba >/dev/null
  fi
  mkdir -p "$DIR"/{run,lock,state,cache,private,public,share-private}
  chmod 0777 "$DIR/public" "$DIR/share-private"
  cat >"$CONF" <<EOF
[global]
  server role = standalone server
  workgroup = WORKGROUP
  interfaces = $IFACES
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  $GUEST_POLICY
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
$PUBLIC_SHARE
[private]
  path = $DIR/share-private
  valid users = $USER_NAME
  read only = no
  force user = root
EOF
  id "$USER_NAME" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$USER_NAME"
  printf '%s\n%s\n' "$USER_PASSWORD" "$USER_PASSWORD" | smbpasswd -c "$CONF" -s -a "$USER_NAME" >/dev/null
  smbd -D -s "$CONF"
  for _ in $(seq 50); do
    if (exec 3<>/dev/tcp/$ADDR/445) 2>/dev/null; then echo "smbd listening on $ADDR:445 ($DIR)"; exit 0; fi
    sleep 0.2
  done
  echo "smbd did not start, see $DIR/smbd.log" >&2; exit 1 ;;
stop)
  if running; then kill "$(cat "$DIR/run/smbd.pid")"; fi ;;
status)
  running && echo running || { echo stopped; exit 1; } ;;
esac
