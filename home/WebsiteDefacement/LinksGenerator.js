// PhantomJS script that lists the pages of a website (WebsiteDefacementUtil.getWebsitePages), run
// through site24x7scripts/executePhantomjs.sh:
//   LinksGenerator.js <url>
// Prints "LINKS_<n> <absolute url>" for each distinct http(s) link of the rendered page to the
// page's own host (fragment dropped, the page itself left out), "No match found!" when there is
// none, and "Error loading page." when the page does not load.
var system = require('system');
var page = require('webpage').create();
var url = system.args[1];

page.open(url, function (status) {
	if (status !== 'success') {
		console.log('Error loading page.');
		phantom.exit(1);
		return;
	}
	var links = page.evaluate(function () {
		var self = location.href.split('#')[0];
		var seen = {};
		var out = [];
		var anchors = document.getElementsByTagName('a');
		seen[self] = true;
		for (var i = 0; i < anchors.length; i++) {
			var a = anchors[i];
			var href = a.href.split('#')[0];
			if ((a.protocol === 'http:' || a.protocol === 'https:') && a.hostname === location.hostname && !seen[href]) {
				seen[href] = true;
				out.push(href);
			}
		}
		return out;
	});
	if (links.length === 0) {
		console.log('No match found!');
	}
	for (var i = 0; i < links.length; i++) {
		console.log('LINKS_' + (i + 1) + ' ' + links[i]);
	}
	phantom.exit(0);
});
