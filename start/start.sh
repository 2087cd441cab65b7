#!/usr/bin/env bash
# Starts an Eclipse 2023-12 IDE workbench with the plug-ins dbedit.core and dbedit.ui:
#   start/start.sh [WORKSPACE [MORE_BUNDLE.jar ...]]
# A new workspace under /tmp when none is given. It first builds the plug-ins and lays out the workbench's
# bundles in start/target/plugins (unless NO_BUILD is set). JAVA_OPTS go to the JVM. Without a DISPLAY it runs Xvfb.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
[ -n "${NO_BUILD:-}" ] || mvn -q -B -f "$root/pom.xml" package -DskipTests -pl dbedit.core,dbedit.ui,start
ws=$(realpath -m "${1:-$(mktemp -d /tmp/dbedit-ws.XXXX)}")
shift || true
plugins=$root/start/target/plugins
conf=$(mktemp -d /tmp/dbedit-conf.XXXX)
xvfb=
trap 'rm -rf "$conf"; [ -z "$xvfb" ] || kill "$xvfb" 2>/dev/null' EXIT
bundles=
for j in "$plugins"/*.jar "$root"/dbedit.core/target/dbedit.core-*.jar "$root"/dbedit.ui/target/dbedit.ui-*.jar "$@"; do
  case ${j##*/} in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@start ;;
    *) start= ;;
  esac
  bundles=$bundles${bundles:+,}reference:file:$(realpath "$j")$start
done
cat >"$conf/config.ini" <<INI
osgi.framework=file:$(ls "$plugins"/org.eclipse.osgi-*.jar)
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.product=org.eclipse.platform.ide
eclipse.application=org.eclipse.ui.ide.workbench
osgi.instance.area=$ws
INI
if [ -z "${DISPLAY:-}" ]; then
  Xvfb -displayfd 3 -screen 0 1600x1000x24 -nolisten tcp 3>"$conf/display" 2>/dev/null &
  xvfb=$!
  for _ in $(seq 100); do [ -s "$conf/display" ] && break; sleep 0.1; done
  export DISPLAY=:$(cat "$conf/display")
fi
echo "Workspace: $ws"
# Secure storage (saved connection passwords) of the workspace, locked by a password of its own: no password provider needed.
[ -s "$ws/.metadata/.keyring_password" ] || { mkdir -p "$ws/.metadata"; head -c 24 /dev/urandom | base64 >"$ws/.metadata/.keyring_password"; }
java ${JAVA_OPTS:-} -jar "$plugins"/org.eclipse.equinox.launcher-*.jar -configuration "$conf" -data "$ws" -consoleLog -clean \
  -eclipse.keyring "$ws/.metadata/.keyring" -eclipse.password "$ws/.metadata/.keyring_password"
