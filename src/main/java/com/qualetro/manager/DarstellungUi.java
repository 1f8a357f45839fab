/*
 * Makes the preview areas of the designer page tappable: a tap on an area scrolls its edit
 * section below into view. The page answers "true" only when it found areas with a matching edit
 * section.
 */
package com.qualetro.manager;

import android.webkit.ValueCallback;
import android.webkit.WebView;

final class DarstellungUi {
    private static final String SCRIPT = "(function(){var found=0;"
            + "document.querySelectorAll('.area,[data-wm-area]').forEach(function(area){"
            + "var key=area.getAttribute('data-wm-area')||(area.id||'').replace(/^area-/,'');"
            + "var editor=key&&(document.querySelector('[data-wm-edit=\"'+key+'\"]')||document.getElementById('edit-'+key));"
            + "if(!editor)return;found++;area.style.cursor='pointer';"
            + "area.addEventListener('click',function(){editor.scrollIntoView({behavior:'smooth',block:'start'});});});"
            + "return found>0;})()";

    private DarstellungUi() {}

    static void apply(WebView view, ValueCallback<String> done) {
        view.evaluateJavascript(SCRIPT, done);
    }
}
