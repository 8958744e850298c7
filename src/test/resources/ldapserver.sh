#!/bin/bash
# Starts (or stops) a private OpenLDAP slapd for the LDAP monitor tests, on 127.0.0.1 only, with
# its config and database under DIR. Needs Debian's slapd, and root.
#   ldapserver.sh start DIR PORT SUFFIX ADMIN_PASSWORD LDIF
#   ldapserver.sh stop DIR
# The directory is SUFFIX (e.g. dc=eumtest,dc=local) with the admin cn=admin,SUFFIX, loaded from
# LDIF before the start.
set -eu
cmd=$1 dir=$2

if [ "$cmd" = stop ]; then
	if [ -f "$dir/slapd.pid" ]; then kill "$(cat "$dir/slapd.pid")" 2>/dev/null || true; fi
	for i in $(seq 1 50); do [ -f "$dir/slapd.pid" ] || break; sleep 0.1; done
	rm -rf "$dir"
	exit 0
fi

port=$3 suffix=$4 pass=$5 ldif=$6
mkdir -p "$dir/db"
cat > "$dir/slapd.conf" <<EOF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
pidfile $dir/slapd.pid
argsfile $dir/slapd.args
modulepath /usr/lib/ldap
moduleload back_mdb
database mdb
maxsize 10485760
suffix "$suffix"
rootdn "cn=admin,$suffix"
rootpw $pass
directory $dir/db
EOF
slapadd -q -f "$dir/slapd.conf" -l "$ldif"
slapd -f "$dir/slapd.conf" -h "ldap://127.0.0.1:$port/"

for i in $(seq 1 100); do
	if (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then exit 0; fi
	sleep 0.1
done
echo "slapd did not come up" >&2
exit 1
