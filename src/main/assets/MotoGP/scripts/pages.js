// Shared by the setup and account pages: puts the translations of trans.js (written by the app)
// into every element that carries a data-trans key.
var trans = trans || {};
function applyTrans() {
	var all = document.getElementsByTagName("*");
	for (var i = 0; i < all.length; i++) {
		var key = all[i].getAttribute("data-trans");
		if (key && trans[key]) {
			if (all[i].tagName == "INPUT") all[i].value = trans[key]; else all[i].innerHTML = trans[key];
		}
	}
}
function field(id) {
	return document.getElementById(id).value;
}
