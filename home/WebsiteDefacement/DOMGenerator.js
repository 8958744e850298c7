// PhantomJS script of the website defacement monitor (WebpageDefacementDataCollector), run through
// site24x7scripts/executePhantomjs.sh:
//   DOMGenerator.js <url> <timeoutMs> <user> <pass> <screenshot> <shotPath> <respFile>
// Loads the page (basic auth with user/pass when given), lets its scripts run, then writes the
// DOM to respFile and, with screenshot "true" and a shotPath, a PNG of the page there. Prints
// "Error loading page." when the page does not load within timeoutMs.
// An empty argument arrives as a pair of double quotes.
var system = require('system');
var fs = require('fs');
var page = require('webpage').create();

function arg(i) {
	var v = system.args[i];
	return (v === undefined || v === '""') ? '' : v;
}

var url = arg(1);
var timeout = parseInt(arg(2), 10) || 30000;
var user = arg(3);
var pass = arg(4);
var screenshot = arg(5) === 'true';
var shotPath = arg(6);
var respFile = arg(7);

function fail() {
	console.log('Error loading page.');
	phantom.exit(1);
}

if (user) {
	page.settings.userName = user;
	page.settings.password = pass;
}
page.viewportSize = { width: 1280, height: 1024 };
var timer = setTimeout(fail, timeout);
page.open(url, function (status) {
	if (status !== 'success') {
		clearTimeout(timer);
		fail();
		return;
	}
	// Time for the page's own scripts (timers started on load) to change the DOM.
	setTimeout(function () {
		clearTimeout(timer);
		fs.write(respFile, page.content, 'w');
		if (screenshot && shotPath) {
			page.render(shotPath);
		}
		phantom.exit(0);
	}, 3000);
});
