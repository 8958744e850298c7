#!/bin/sh
# Stand-in for PhantomJS (not in Debian, no arm64 build), run by PhantomJSExecutor:
#   executePhantomjs.sh [--proxy=HOST:PORT --proxy-auth=USER:PASS] <script.js> <param>...
# It does not run the PhantomJS script: it checks that the script exists and answers the
# contract of that script (by its name) with Debian's headless chromium, which renders the page
# and runs its scripts with no sandbox, no GPU, no background networking and a fresh profile:
#   DOMGenerator.js <url> <timeoutMs> <user> <pass> <screenshot> <shotPath> <respFile>
#       writes the rendered DOM to respFile (and with screenshot "true" and a shotPath a PNG
#       there); prints "Error loading page." when the page does not load.
#   LinksGenerator.js <url>
#       prints "LINKS_<n> <absolute url>" per distinct http(s) link of the rendered page to the
#       page's own host, or "No match found!"; "Error loading page." when the page does not load.
# An empty parameter arrives as a pair of double quotes (PhantomJSExecutor keeps its place).
# Output goes to stdout, which CmdExecutor's native part writes into its output file.
# Chromium takes no proxy credentials on its command line: --proxy-auth is not used.
proxy=
while :; do
	case "$1" in
	--proxy=*) proxy=${1#--proxy=}; shift ;;
	--proxy-auth=*) shift ;;
	*) break ;;
	esac
done
script=$1
[ $# -gt 0 ] && shift
if [ ! -f "$script" ]; then
	echo "Can't open '$script'"
	exit 1
fi
# A parameter, "" for the empty one.
param() { [ "$1" = '""' ] || printf '%s' "$1"; }

# render <url> <seconds> [chromium flags]: the DOM after the page's scripts ran, on stdout.
render() {
	url=$1
	secs=$2
	shift 2
	profile=$(mktemp -d) || return 1
	timeout "$secs" chromium --headless --no-sandbox --disable-gpu --no-first-run \
		--disable-background-networking --disable-component-update --disable-sync \
		--user-data-dir="$profile" ${proxy:+"--proxy-server=$proxy"} --virtual-time-budget=3000 "$@" "$url" 2>/dev/null
	rc=$?
	rm -rf "$profile"
	return $rc
}

tmp=$(mktemp) || exit 1
trap 'rm -f "$tmp"' EXIT
case "$(basename "$script")" in
DOMGenerator.js)
	url=$(param "$1")
	ms=$(param "$2")
	user=$(param "$3")
	pass=$(param "$4")
	shot=$(param "$5")
	shotpath=$(param "$6")
	resp=$(param "$7")
	case "$ms" in ''|*[!0-9]*) ms=30000 ;; esac
	secs=$(( (ms + 999) / 1000 ))
	if [ -n "$user" ]; then
		# Basic-auth credentials go into the URL (scheme://user:pass@host/...).
		url=$(python3 -c 'import sys, urllib.parse as u; s, r = sys.argv[1].split("://", 1); q = lambda x: u.quote(x, safe=""); print(s + "://" + q(sys.argv[2]) + ":" + q(sys.argv[3]) + "@" + r)' "$url" "$user" "$pass")
	fi
	render "$url" "$secs" --dump-dom > "$tmp"
	if [ ! -s "$tmp" ]; then
		echo "Error loading page."
		exit 1
	fi
	cp "$tmp" "$resp" || exit 1
	if [ "$shot" = "true" ] && [ -n "$shotpath" ]; then
		render "$url" "$secs" --window-size=1280,1024 --screenshot="$shotpath" > /dev/null
	fi
	;;
LinksGenerator.js)
	url=$(param "$1")
	render "$url" 30 --dump-dom > "$tmp"
	if [ ! -s "$tmp" ]; then
		echo "Error loading page."
		exit 1
	fi
	python3 - "$url" "$tmp" <<'EOF'
import sys
from html.parser import HTMLParser
from urllib.parse import urljoin, urldefrag, urlsplit

page, dom = sys.argv[1], sys.argv[2]
hrefs, base = [], [page]

class Anchors(HTMLParser):
	def handle_starttag(self, tag, attrs):
		a = dict(attrs)
		if tag == "base" and a.get("href") and base[0] == page:
			base[0] = urljoin(page, a["href"])
		elif tag == "a" and a.get("href"):
			hrefs.append(a["href"].strip())

Anchors().feed(open(dom, encoding="utf-8", errors="replace").read())
host = urlsplit(page).hostname
seen = {urldefrag(page)[0]}
n = 0
for href in hrefs:
	link = urldefrag(urljoin(base[0], href))[0]
	parts = urlsplit(link)
	if parts.scheme in ("http", "https") and parts.hostname == host and link not in seen:
		seen.add(link)
		n += 1
		print("LINKS_%d %s" % (n, link))
if n == 0:
	print("No match found!")
EOF
	;;
*)
	echo "Unknown script '$script'"
	exit 1
	;;
esac
