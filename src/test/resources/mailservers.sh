#!/bin/bash
# Starts (or stops) a private Postfix and Dovecot for the mail monitor tests, on 127.0.0.1 only,
# with everything (config, queue, mailboxes, logs) under DIR. Needs Debian's postfix,
# dovecot-imapd and dovecot-pop3d, and root.
#   mailservers.sh start DIR SMTP_PORT IMAP_PORT POP_PORT USER PASSWORD
#   mailservers.sh stop DIR
# Mail to USER@localhost is delivered into DIR/mail/USER/Maildir, which Dovecot serves to USER
# with PASSWORD over IMAP and POP3 (plain text, no SSL). Mail for any other domain is refused.
set -eu
cmd=$1 dir=$2

if [ "$cmd" = stop ]; then
	postfix -c "$dir/postfix" stop >/dev/null 2>&1 || true
	if [ -f "$dir/dovecot.conf" ]; then doveadm -c "$dir/dovecot.conf" stop >/dev/null 2>&1 || true; fi
	rm -rf "$dir"
	exit 0
fi

smtp=$3 imap=$4 pop=$5 user=$6 pass=$7
uid=$(id -u nobody) gid=$(getent group nogroup | cut -d: -f3)
mkdir -p "$dir/postfix" "$dir/queue" "$dir/data" "$dir/mail/$user/Maildir/"{cur,new,tmp}
chmod 755 "$dir"
chown -R "$uid:$gid" "$dir/mail"
chown postfix "$dir/data"

cat > "$dir/postfix/main.cf" <<EOF
compatibility_level = 3.6
queue_directory = $dir/queue
data_directory = $dir/data
maillog_file = $dir/maillog
maillog_file_prefixes = $dir
myhostname = mailtest.localdomain
myorigin = localhost
mydestination =
inet_interfaces = 127.0.0.1
inet_protocols = ipv4
mynetworks = 127.0.0.0/8
smtpd_relay_restrictions = permit_mynetworks, reject_unauth_destination
alias_maps =
alias_database =
local_recipient_maps =
smtputf8_enable = no
biff = no
default_transport = error:outside delivery is disabled
relay_transport = error:outside delivery is disabled
virtual_mailbox_domains = localhost
virtual_mailbox_base = $dir/mail
virtual_mailbox_maps = texthash:$dir/postfix/vmailbox
virtual_uid_maps = static:$uid
virtual_gid_maps = static:$gid
EOF
echo "$user@localhost $user/Maildir/" > "$dir/postfix/vmailbox"
cat > "$dir/postfix/master.cf" <<EOF
127.0.0.1:$smtp inet n - n - - smtpd
pickup    unix  n - n 60 1 pickup
cleanup   unix  n - n -  0 cleanup
qmgr      unix  n - n 300 1 qmgr
rewrite   unix  - - n -  - trivial-rewrite
bounce    unix  - - n -  0 bounce
defer     unix  - - n -  0 bounce
trace     unix  - - n -  0 bounce
verify    unix  - - n -  1 verify
flush     unix  n - n 1000? 0 flush
proxymap  unix  - - n -  - proxymap
showq     unix  n - n -  - showq
error     unix  - - n -  - error
retry     unix  - - n -  - error
discard   unix  - - n -  - discard
virtual   unix  - n n -  - virtual
anvil     unix  - - n -  1 anvil
scache    unix  - - n -  1 scache
postlog   unix-dgram n - n - 1 postlogd
EOF

# A fetch right after a send must see the mail: before an IMAP/POP3 session starts, wait (at
# most 5 s) until Postfix has delivered what it accepted, i.e. its incoming and active queues are
# empty.
cat > "$dir/postlogin.sh" <<EOF
#!/bin/sh
for i in \$(seq 50); do
	[ -z "\$(find $dir/queue/incoming $dir/queue/active -type f 2>/dev/null | head -1)" ] && break
	sleep 0.1
done
exec "\$@"
EOF
chmod 755 "$dir/postlogin.sh"

printf '%s:{PLAIN}%s\n' "$user" "$pass" > "$dir/dovecot-users"
cat > "$dir/dovecot.conf" <<EOF
base_dir = $dir/dovecot-run
state_dir = $dir/dovecot-state
log_path = $dir/dovecot.log
protocols = imap pop3
listen = 127.0.0.1
ssl = no
disable_plaintext_auth = no
auth_mechanisms = plain login
auth_failure_delay = 0
mail_location = maildir:$dir/mail/%n/Maildir
pop3_uidl_format = %08Xu%08Xv
passdb {
  driver = passwd-file
  args = scheme=PLAIN username_format=%n $dir/dovecot-users
}
userdb {
  driver = static
  args = uid=$uid gid=$gid home=$dir/mail/%n
}
# no delay after a failed login (the tests try wrong passwords)
service anvil {
  unix_listener anvil-auth-penalty {
    mode = 0
  }
}
service imap {
  executable = imap postlogin
}
service pop3 {
  executable = pop3 postlogin
}
service postlogin {
  executable = script-login $dir/postlogin.sh
  unix_listener postlogin {
  }
}
service imap-login {
  inet_listener imap {
    port = $imap
  }
  inet_listener imaps {
    port = 0
  }
}
service pop3-login {
  inet_listener pop3 {
    port = $pop
  }
  inet_listener pop3s {
    port = 0
  }
}
EOF

postfix -c "$dir/postfix" start
dovecot -c "$dir/dovecot.conf"

# Ready when all three ports answer.
for i in $(seq 1 100); do
	if (exec 3<>/dev/tcp/127.0.0.1/$smtp && exec 4<>/dev/tcp/127.0.0.1/$imap && exec 5<>/dev/tcp/127.0.0.1/$pop) 2>/dev/null; then
		exit 0
	fi
	sleep 0.1
done
echo "mail servers did not come up; see $dir/maillog and $dir/dovecot.log" >&2
exit 1
