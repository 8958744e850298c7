#!/bin/sh
# DNS traversal for RCA (DNSUtil.executeDNSScript):
#   dnsdig.sh NS <domain> <monitorid-locationid> <outFile>
# Walks the delegation of <domain> down from the root servers of the configured resolver with dig
# (Debian dnsutils) and prints the 11 sections DNSUtil.parseDigOutput reads, separated by the line
# XXXXXXXXXXXXXXXXXX; "chunks" end with a line of 22 '=':
#   0  per root server: its answer to "<domain> NS" (";; AUTHORITY SECTION:", referral or answer
#      lines, query time), chunks
#   1  A, NS, MX and SOA records of the domain from the resolver (";; ANSWER SECTION:" ... ";; Query time")
#   2  per name server of the domain: its answer to "<domain> A" (command line " @<ns> "), chunks
#   3  per A record of the domain: its reverse lookup (first line ends with the address), chunks
#   4  "name ip" lines of the name servers, mail servers and root servers
#   5  the root servers, space separated
#   6  "name CNAME target" lines of the domain
#   7  the root server the walk started from
#   8  glue "name ip" lines of the domain's name servers in the parent zone
#   9  per glue line: the addresses its name server gives for the name servers ("name ip"), chunks
#   10 per name server (order of 2): the records it holds for the domain, chunks
# Record lines are single-space separated and names keep their trailing dot. CmdExecutor's native
# part writes this output into <outFile>, so that argument is not used here.
domain=${2%.}.
SEP=XXXXXXXXXXXXXXXXXX
END='======================'
DIG="dig +time=3 +tries=1"
tmp=$(mktemp -d) || exit 1
trap 'rm -rf "$tmp"' EXIT

# Record lines of a dig output without comments and blank lines, single-space separated.
records() { grep -v '^;' | grep -v '^[[:space:]]*$' | tr -s '[:blank:]' ' '; }
querytime() { grep '^;; Query time'; }
# First address of a name, from the resolver.
address() { $DIG +short A "$1" | grep -E '^[0-9.]+$' | head -n 1; }

roots=$($DIG +short NS . | sort)
: > "$tmp/ips"
for r in $roots; do
	echo "$r $(address "$r")" >> "$tmp/ips"
done

# Walk down the referrals from the first root server that answers.
rootused=
nsnames=
: > "$tmp/glue"
for r in $roots; do
	server=$(grep "^$r " "$tmp/ips" | cut -d' ' -f2)
	[ -n "$server" ] || continue
	$DIG @"$server" "$domain" NS +norec > /dev/null 2>&1 || continue
	rootused=$r
	step=0
	lastzone=
	while [ $step -lt 10 ] && [ -n "$server" ]; do
		step=$((step + 1))
		$DIG @"$server" "$domain" NS +norec +noall +answer +authority +additional | records > "$tmp/resp"
		ns=$(awk '$4 == "NS" { print $1 " " $5 }' "$tmp/resp")
		[ -n "$ns" ] || break
		zone=$(echo "$ns" | head -n 1 | cut -d' ' -f1)
		# A server that only repeats the zone of the last referral holds that zone.
		[ "$zone" = "$lastzone" ] && break
		lastzone=$zone
		nsnames=$(echo "$ns" | awk -v z="$zone" '$1 == z { print $2 }')
		: > "$tmp/glue"
		for n in $nsnames; do
			awk -v n="$n" '$1 == n && $4 == "A" { print $1 " " $5 }' "$tmp/resp" >> "$tmp/glue"
		done
		# The delegation of the domain itself ends the walk; so does a server that holds the zone
		# the domain is in (no NS lines or the same zone again: the names of the last referral stay).
		[ "$zone" = "$domain" ] && break
		next=$(head -n 1 "$tmp/glue" | cut -d' ' -f2)
		[ -n "$next" ] || next=$(address "$(echo "$nsnames" | head -n 1)")
		[ "$next" = "$server" ] && break
		server=$next
	done
	break
done

# Name server addresses: glue first, else the resolver.
for n in $nsnames; do
	ip=$(awk -v n="$n" '$1 == n { print $2; exit }' "$tmp/glue")
	[ -n "$ip" ] || ip=$(address "$n")
	echo "$n $ip" >> "$tmp/ips"
done

# 0: the root servers' answers (a root that holds the zone itself answers instead of referring;
# a root that is also a name server of the domain is listed twice in ips).
for r in $roots; do
	server=$(grep "^$r " "$tmp/ips" | head -n 1 | cut -d' ' -f2)
	out=$($DIG @"$server" "$domain" NS +norec +noall +answer +authority +stats 2>/dev/null)
	if echo "$out" | querytime | grep -q .; then
		echo "; root $r @$server"
		echo ";; AUTHORITY SECTION:"
		echo "$out" | records
		echo "$out" | querytime
	else
		echo "; root $r @$server: no answer"
	fi
	echo "$END"
done
echo "$SEP"

# 1: the domain's records.
: > "$tmp/answer"
for t in A NS MX SOA; do
	out=$($DIG "$domain" $t +noall +answer +stats)
	echo "$out" | records | awk -v t="$t" '$4 == t' >> "$tmp/answer"
	qt=$(echo "$out" | querytime)
done
echo ";; ANSWER SECTION:"
cat "$tmp/answer"
echo
echo "${qt:-;; Query time: 0 msec}"
echo "$SEP"

# 2: each name server's answer for the domain.
for n in $nsnames; do
	ip=$(grep "^$n " "$tmp/ips" | head -n 1 | cut -d' ' -f2)
	out=$($DIG @"$ip" "$domain" A +norec +noall +answer +stats 2>/dev/null)
	echo "; <<>> DiG <<>> @$n $domain A"
	echo ";; ANSWER SECTION:"
	echo "$out" | records
	echo
	echo "$out" | querytime
	echo "$END"
done
echo "$SEP"

# 3: reverse lookups of the domain's addresses.
for a in $(awk '$4 == "A" { print $5 }' "$tmp/answer"); do
	echo "; reverse lookup of $a"
	echo ";; ANSWER SECTION:"
	$DIG -x "$a" +noall +answer | records | head -n 1
	echo "$END"
done
echo "$SEP"

# 4: addresses of the mail servers, then all names collected.
for m in $(awk '$4 == "MX" { print $6 }' "$tmp/answer"); do
	echo "$m $(address "$m")" >> "$tmp/ips"
done
cat "$tmp/ips"
echo "$SEP"

# 5, 6, 7
echo $roots
echo "$SEP"
$DIG "$domain" A +noall +answer | records | awk '$4 == "CNAME" { print $1 " CNAME " $5 }'
echo "$SEP"
echo "$rootused"
echo "$SEP"

# 8: glue of the parent zone.
cat "$tmp/glue"
echo "$SEP"

# 9: what each glue name server says about the name servers' addresses.
while read -r g gip; do
	for n in $nsnames; do
		a=$($DIG @"$gip" "$n" A +norec +short 2>/dev/null | grep -E '^[0-9.]+$' | head -n 1)
		echo "$n ${a:-(no address)}"
	done
	echo "$END"
done < "$tmp/glue"
echo "$SEP"

# 10: the records each name server holds for the domain.
for n in $nsnames; do
	ip=$(grep "^$n " "$tmp/ips" | head -n 1 | cut -d' ' -f2)
	echo ";; records of $domain at $n"
	for t in SOA NS A AAAA MX TXT CNAME; do
		$DIG @"$ip" "$domain" $t +norec +noall +answer 2>/dev/null | records | awk -v t="$t" '$4 == t'
	done
	echo "$END"
done
