/* Functions the app calls in the bundled web pages (AppWebViewClient and the web fragments). */

/* Bottom of the page header in CSS pixels; the app shows the toolbar title below it. */
function getHeaderBottom() {
  var header = document.getElementById('header');
  return header ? header.getBoundingClientRect().bottom + window.scrollY : null;
}

/* Opens the accordion sections named by the path (from links egcf://accordion/<id>[/<id>]). */
function setAccordionState(path) {
  var ids = String(path).split('/');
  for (var i = 0; i < ids.length; i++) {
    var section = document.getElementById(ids[i]);
    if (section) {
      section.className = section.className.indexOf('open') >= 0 ? section.className : section.className + ' open';
    }
  }
}

function toggleSection(id) {
  var section = document.getElementById(id);
  if (section) {
    section.className = section.className.indexOf('open') >= 0 ? section.className.replace(' open', '') : section.className + ' open';
  }
  return false;
}

/* Unread count of RSS feed number <index> (uicustom.plist rssFeeds) */
function setRSSCount(index, count) {
  var badge = document.getElementById('rsscount' + index);
  if (badge) {
    badge.innerHTML = count > 0 ? String(count) : '';
  }
}

/* Text of the feedback form, sent by the app to crashreport_url */
function getFeedback() {
  var field = document.getElementById('feedback');
  return field ? field.value : '';
}

/* Highlights the search words in the page text */
var searchhi = {
  process: function (text) {
    var words = String(text).toLowerCase().split(/\s+/);
    for (var i = 0; i < words.length; i++) {
      if (words[i].length > 1) {
        searchhi.highlight(document.body, words[i]);
      }
    }
  },
  highlight: function (node, word) {
    if (node.nodeType === 3) {
      var pos = node.data.toLowerCase().indexOf(word);
      if (pos >= 0) {
        var span = document.createElement('span');
        span.className = 'searchword';
        var match = node.splitText(pos);
        match.splitText(word.length);
        span.appendChild(match.cloneNode(true));
        match.parentNode.replaceChild(span, match);
      }
    } else if (node.nodeType === 1 && node.childNodes && !/(script|style)/i.test(node.tagName)
        && node.className !== 'searchword') {
      for (var i = 0; i < node.childNodes.length; i++) {
        searchhi.highlight(node.childNodes[i], word);
      }
    }
  }
};
