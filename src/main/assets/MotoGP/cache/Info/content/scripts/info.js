// Called by lang.js, which the app writes with appver and lang.
function loadLangStrings() {
	var v = document.getElementById("appver");
	if (v) v.innerHTML = "Version " + appver + " (" + lang + ")";
}
function showTitle(title) {
	if (window.infobase) window.infobase.setTitle(title);
}
