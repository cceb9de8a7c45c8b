/*
 * Turns the tag, text and comment callbacks of an HTML parse into calls on the page builder held
 * in page: layout blocks, links, images, tables, lists and form controls. Open-element flags such
 * as inScript, inSelect and inTextarea decide where handleText sends each text chunk.
 * currentFormId ties each control to the form opened last, and listStack keeps list numbering.
 * parseStream must run first for each document: it sets baseUrl, applies the default and per-page
 * style rules, then starts the parse. Stylesheets, images and ad comments are fetched by sending
 * requests to listener, and some of these calls block until the handler is notified.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

public final class HtmlFormHandler extends HtmlHandler {
    /**
     * Set by a select start tag and cleared by its end tag; while set, loose text is not added to
     * the page.
     */
    private boolean inSelect = false;
    private boolean selectMultiple = false;
    /**
     * One Object[] {label, value bytes, selected flag} per closed option of the current select;
     * dropped when the select ends.
     */
    private Vector options = null;
    private boolean inOption = false;
    /**
     * Last text chunk seen inside the current option, so a split label keeps only its final piece.
     */
    private String optionLabel = null;
    private String optionValue = null;
    private boolean optionSelected = false;
    /**
     * Gathers text while a link is open; emptied when the link's end tag arrives.
     */
    private StringBuffer linkText = new StringBuffer();
    /**
     * Document URL from parseStream, used when a relative base href is joined for images.
     */
    private String baseUrl;
    /**
     * Id returned by page.pushLookup for the open form; 0 outside any form, and every control is
     * tagged with it.
     */
    private int currentFormId = 0;
    private boolean inTextarea = false;
    private String textareaValue = null;
    private String textareaName = null;
    private boolean inTitle = false;
    private boolean inStyle = false;
    private boolean inScript = false;
    private boolean inListItem = false;
    /**
     * Value of the base tag's href, used when resolving link, form, embed and image URLs.
     */
    private String baseHref = "";
    /**
     * Refresh rules built by addStyleRule, one string per refresh meta tag; null until the first
     * one.
     */
    public Vector linkedStyles = null;
    /**
     * Built once by the first constructor call and shared by every handler afterwards.
     */
    private static StyleSheet defaultStyleSheet = null;
    /**
     * Tag codes handed to applyStyle in parseStream along with the default sheet.
     */
    private static int[] skipTagCodes = {3213227, 3347973, 109780401, 3321850, -907685685, 3198432, 3152, 110371416};
    /**
     * Tag codes stored into blockTags before each parse.
     */
    private static int[] blockTagCodes = {3029410, 112, 99473, -1364013995, 110115790, 3696, 3700, 110326868, 3710, 3273, 3274, 3275, 3276, 3277, 3278};
    /**
     * Counts matching ad comments, so handleUcadComment stops after SidebarStore.csiMaxAd of them.
     */
    private byte ucadCount = 0;
    /**
     * Each entry is int[] {next item number, list type}; type 0 is pushed for ul and 1 for ol, and
     * the top entry is the innermost open list.
     */
    private Stack listStack = null;

    public HtmlFormHandler(ItemInfo itemInfo, CancelToken cancelToken, RenderState renderState, DocumentSource documentSource) {
        super(itemInfo, cancelToken, renderState, documentSource);

        // The null check makes only the first instance parse these rules; later instances reuse
        // the static sheet.
        if (defaultStyleSheet == null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("body {line-height:1.2}");
            buffer.append("p {margin: 5px 0px}");
            buffer.append("del {text-decoration:line-through}");
            buffer.append("u {text-decoration:underline}");
            buffer.append("b,strong,h1,h2,h3,h4,h5,h6 {font-weight:bold}");
            buffer.append("big {font-size:large}");
            buffer.append("small {font-size:small}");
            buffer.append("input[type=\"button\"] {width:auto}");
            buffer.append("h1,h2 {font-size:large}");
            buffer.append("h3,h4 {font-size:medium}");
            buffer.append("h5,h6 {font-size:small}");
            buffer.append("hr {width:100%}");
            buffer.append("td {background:inherit;display:table-cell}");
            buffer.append("input,select,textarea {margin:2px 1px}");
            defaultStyleSheet = new StyleSheet();
            defaultStyleSheet.parse(null, buffer.toString(), 0);
        }
    }

    /**
     * Routes each start tag by its numeric code; inline formatting tags return at once, block tags
     * open a page section, and form, list and table tags update the handler state that matching
     * end tags and handleText rely on.
     */
    public final void handleStartTag(String tag, int tagCode) {
        String selectLabel;
        // Inside a script only the script tag itself gets through, so tags written in script text
        // never reach the page.
        if (inScript && !"script".equals(tag)) {
            return;
        }

        switch (tagCode) {
            case 98:
            case 99339:
            case 105:
            case 97536:
            case 3536714:
            case 109548807:
            case 3240:
            case 3148879:
            case -1178781136:
                return;

            // The resolved src is pushed as bytes inside its own styled section, closed right
            // away; with no usable src nothing is emitted.
            case 96620249: { // embed
                String buttonUrl = "";
                if (hasAttribute("src")) {
                    buttonUrl = Geometry.resolveUrl(baseHref, page.url, getAttribute("src"));
                }
                if (Geometry.hasText(buttonUrl)) {
                    Attribute buttonAttr = new Attribute();
                    buttonAttr.set(16, 8, (byte) 16);
                    page.addStyle(buttonAttr);
                    page.beginSection();
                    page.pushBytes(Geometry.toBytes(buttonUrl));
                    page.closeBlock();
                }
                return;
            }
            
            // Later URL resolution uses this value; a base tag without href stores whatever
            // getAttribute returns for a missing attribute.
            case 3016401: { // base
                baseHref = getAttribute("href");
                return;
            }
            
            case 110371416: { // title
                inTitle = true;
                return;
            }

            case 109780401: { // style
                inStyle = true;
                return;
            }
            
            case -907685685: { // script
                inScript = true;
                return;
            }

            case 3152: { // br
                page.newLine();
                return;
            }

            case 99473:
            case 3029410:
            case 112: 
            case -1364013995: { // div, body, p, center
                page.addStyle(anchor);
                page.beginSection();
                return;
            }

            case 110115790: { // table
                page.addStyle(anchor);
                page.pushEmpty19();
                return;
            }

            case 3213227: { // html
                return;
            }

            // A refresh meta is recorded via addStyleRule; a content-type meta is honoured only
            // while the source has no charset yet.
            case 3347973: { // meta tag
                String httpEquiv = getAttribute("http-equiv"); 
                String content = getAttribute("content");
                
                if (Geometry.hasText(httpEquiv) && "refresh".equals(httpEquiv.toLowerCase())) {
                    addStyleRule(httpEquiv, content);
                } else if (Geometry.hasText(httpEquiv) && "content-type".equals(httpEquiv.toLowerCase())
                           && content != null && Geometry.isEmpty(source.charset)) {
                    String[] args = Geometry.parseContentType(content);
                    if (!Geometry.isEmpty(args[1])) {
                        // The stream encoding is switched only when the declared charset contains
                        // "gb"; if that name is rejected, gb2312 is tried, and a second failure
                        // leaves the encoding unchanged.
                        if (!(Geometry.indexOf(args[1], "gb", 0) == -1)) {
                            try {
                                source.setEncoding(source.stream, args[1]);
                                source.charset = args[1];
                            } catch (UnsupportedEncodingException e1) {
                                try {
                                    source.setEncoding(source.stream, "gb2312");
                                } catch (UnsupportedEncodingException e2) {}
                            }
                        }                       
                    }
                }
                return;
            }
            
            case 117: { // u
                return;
            }
            
            // The id and name are pushed before the link opens, and the link opens only when href
            // resolves to text.
            case 97: { // a
                String url = "";
                if (hasAttribute("href")) {
                    url =  Geometry.resolveUrl(baseHref, page.url, getAttribute("href"));
                }
                String linkRef = getAttribute("name");
                String linkId = getAttribute("id");
                String message = getAttribute("confirm");
                
                page.pushTextCmd(linkId);
                page.pushTextCmd(linkRef);

                if (Geometry.hasText(url)) {
                    page.beginLink(url, message);
                    // A non-null linkHandle marks an open link: img then skips its own wrapper
                    // link and handleText copies text into linkText.
                    linkHandle = page.lastBytes();
                }                
                return;
            }
            
            // In an unordered list each li pushes an item marker and advances the counter; in an
            // ordered list the number is prefixed to the item's first text in handleText.
            case 3453: { // li
                inListItem = true;
                if (isListOfType(0)) {
                    page.pushEmpty31();
                    incrementListItem();
                }
                return;
            }
            
            case 3338: { // hr
                page.addStyle(anchor);
                page.breakLine();
                return;
            }
            
            // Images are handled only when currentDepth() is above zero.
            case 104387: { // img
                if (currentDepth() > 0) {
                    String src = "";
                    String relurl = "";
                    if (hasAttribute("src")) {
                        relurl = getAttribute("src");             
                        if (baseHref != null && baseHref.length() > 0) {
                            String baseUrl = this.baseUrl;
                            if (!baseHref.startsWith("http://") && !baseHref.startsWith("https://")) {
                                int idx;
                                if ((idx = baseUrl.lastIndexOf('/')) > 0) {
                                    baseUrl = baseUrl.substring(0, idx + 1) + baseHref + baseUrl.substring(idx + 1, baseUrl.length());
                                }
                            } else {
                                baseUrl = baseHref;
                            }
                            relurl = src = Geometry.resolveUrl(baseUrl, relurl);
                        } else {
                            relurl = src = Geometry.resolveUrl(page.url, relurl);
                            src = Geometry.resolveUrl(page.url, relurl);
                        }
                    }
                    
                    if (!Geometry.isEmpty(relurl)) {
                        String alt = getAttribute("alt");
                        boolean noselect = "true".equals(getAttribute("noselect"));
                        String imageId = getAttribute("id");
        
                        page.pushTextCmd(imageId);
                        boolean added = false;
                        int snapshot = 0;
        
                        // Unless noselect is "true" or a link is already open, the image is
                        // wrapped in a link with target "img" so it can be selected on its own.
                        if (!noselect && linkHandle == null) {
                            page.beginLink("img", null);
                            page.addStyle(anchor);
                            snapshot = page.addImage(Geometry.toBytes(src), Geometry.toBytes(alt), null);
                            page.endLink();
                            added = true;
                        }
                        
                        if (!added) {
                            page.addStyle(anchor);
                            snapshot = page.addImage(Geometry.toBytes(src), Geometry.toBytes(alt), null);
                        }
        
                        // A fetch request {1, snapshot} with the URL goes to the listener unless
                        // the page has its buffer flag, the URL starts with "ext:", or there is no
                        // listener.
                        if (!page.hasBufferFlag() && !relurl.toLowerCase().startsWith("ext:") && listener != null) {
                            Object[] request = new Object[] {new int[] {1, snapshot}, relurl};
                            listener.request(request, this, true);
                        }
                    }
                }
                return;
            }

            case 3549: { // ol
                page.newLine();
                pushList(1);
                break;
            }
            
            // The select takes the open form's id, and later options and the end tag use the same
            // currentFormId.
            case -906021636: { // select
                int formId;
                boolean multiple = false;
                selectLabel = getAttribute("name");
                if (hasAttribute("multiple")) {
                    String multipleAttr = getAttribute("multiple").toLowerCase();
                    // The multiple attribute counts only as "multiple" or "true", in any case; an
                    // empty value leaves a single-choice select.
                    multiple = "multiple".equals(multipleAttr) || "true".equals(multipleAttr);
                }
                selectLabel = selectLabel == null ? "" : selectLabel;
                inSelect = true;
                selectMultiple = multiple;
                formId = currentFormId;
                page.addStyle(anchor);
                page.addSelect(formId, selectLabel, page.font, selectMultiple);
                return;
            }
            
            // optionValue is set only when the attribute exists and otherwise stays null so the
            // end tag can fall back to the label; selected needs the exact text "selected".
            case -1010136971: { // option
                inOption = true;
                if (hasAttribute("value")) {
                    optionValue = getAttribute("value");
                }
                optionSelected = "selected".equals(getAttribute("selected"));
                return;                
            }
            
            // The method is post only for "post" in any case; enc stays -1 for any enctype other
            // than the two listed.
            case 3148996: { // form
                String action = "";
                if (hasAttribute("action")) {
                    action = Geometry.resolveUrl(baseHref, page.url, getAttribute("action"));
                }
                
                int post = Geometry.sameIgnoreCase("post", getAttribute("method")) ? 1 : 0;
                int enc = -1;
                String acceptCharset = getAttribute("accept-charset");
                // Any accept-charset containing "UTF-8" picks UTF-8; otherwise the first
                // comma-separated entry is used, so "gbk,big5" gives "gbk"; with no accept-charset
                // the source charset is used.
                String charset = Geometry.hasText(acceptCharset) ? (!(Geometry.indexOf(acceptCharset, "UTF-8", 0) == -1) ? "UTF-8" : (Geometry.split(acceptCharset, ","))[0]) : source.charset;
                String type = getAttribute("enctype");
                if ("application/x-www-form-urlencoded".equals(type)) {
                    enc = 0;
                } else if ("multipart/form-data".equals(type)) {
                    enc = 1;
                }
                
                String message = getAttribute("confirm");
                
                page.addStyle(anchor);
                page.beginSection();
                // Every control until the form's end tag is tagged with this id.
                currentFormId = page.pushLookup(action, post, enc, charset, message);
                return;
            }
            
            case 3710: { // tr
                handleTableRow();
                return;
            }
            
            case 3696: { // td
                handleTableCell();
                return;
            }
            
            case 3700: { // th
                handleTableHeader();
                return;
            }
            
            case 100358090: { // input
                handleInput();
                return;
            }
            
            case -1003243718: { // textarea
                inTextarea = true;
                textareaName = getAttribute("name");
                return;
            }
            
            case 3735: { // ul
                handleUlStart();
                break;
            }

            case 3273: // h1
            case 3274: // h2
            case 3275: // h3
            case 3276: // h4
            case 3277: // h5
            case 3278: { // h6
                finishElement();
                return;
            }
            
            case 115608: {
                handleParam();
                return;
            }
            
            case 3321850: { // link
                String url = "";
                if (hasAttribute("href")) {
                    url =  Geometry.resolveUrl(page.url, getAttribute("href"));
                }
                
                String rel = getAttribute("rel");
                String type = getAttribute("type");
                String media = getAttribute("media");
                
                if (Geometry.hasText(url) && Geometry.sameIgnoreCase("stylesheet", rel)) {
                    try {
                        // This URL is not fetched: the "skin_css" setting is decoded with
                        // Geometry.decodeChars and decodeBase64 and fed to the style parser
                        // through addLogEntry.
                        if ("ext:uc_skin_css".equals(url)) { // apply default skin
                            String skinCss = SettingsStore.findParam("skin_css");
                            if (Geometry.hasText(skinCss)) {
                                char[] chars = Geometry.decodeChars(skinCss.toCharArray());
                                String css = Geometry.decodeBase64(chars);
                                addLogEntry(page.baseUrl, css);
                            }
                            return;
                        } else if (Geometry.sameIgnoreCase("text/css", type) || Geometry.sameIgnoreCase("screen", media)){ // request css from source                    
                            Object[] request = {new int[] {2}, url};
                            boolean sent = listener.request(request, this, true);
                            if (sent) {
                                synchronized (this) {
                                    wait();
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
                return;
            }
            default: break;
        }
    }

    /**
     * Void and inline tags return before the script check; the rest close sections, end lists,
     * links, forms, selects and options, or emit the pending textarea.
     */
    public final void handleEndTag(String tag, int tagCode) {
        switch (tagCode) {
            case 3152: // br
            case 96620249: // embed
            case 105: // i
            case 98: // b
            case 117: // u
            case 3240: // em
            case 109548807: // small
            case 104387: // img
            case 3213227: // html
            case 115608:
            case 3016401: // base
            case 3536714: // span
            case 3148879: // font
            case 100358090: // input
            case 99339: // del
            case 97536: // big
                return;
        }

        // As with start tags, end tags inside a script are ignored until the script's own end tag.
        if (inScript && !"script".equals(tag)) {
            return;
        }
                
        switch (tagCode) {
            case 112: // p
            case 110115790: // table
            case 3029410: // body
            case 99473: // div
            case -1364013995: // center
            case 3273: // h1
            case 3274: // h2
            case 3275: // h3
            case 3276: // h4
            case 3277: // h5
            case 3278: { // h6
                page.closeBlock();
                return;
            }
            
            case 3710: { // tr
                page.closeBlock();
                return;
            }
            
            case 3696: { // td
                page.closeBlock();
                return;
            }
            
            case 3700: { // th
                page.closeBlock();
                return;
            }
            
            // ul and ol both pop the innermost list, restoring the outer list's type and counter.
            case 3735: // ul
                popList();
                return;
            case 110371416: { // title
                inTitle = false;
                return;
            }
            
            case 109780401: { // style
                inStyle = false;
                return;
            }
            
            case -907685685: { // script
                inScript = false;
                return;
            }
            
            case 3453: { // li
                page.newLine();
                return;
            }
            
            // Only an open select is ended, so a stray end tag does not call page.endSelect.
            case -906021636: { // select
                if (inSelect) {
                    inSelect = false;
                    options = null;
                    page.endSelect(currentFormId);
                }
                return;
            }
            
            // The textarea is added only now, once its text has been collected by handleText; name
            // and value are then cleared for the next one.
            case -1003243718: { // textarea
                if (inTextarea) {
                    String defaultDisplay = null;
                    if (hasAttribute("uc_default_display")) {
                        defaultDisplay = getAttribute("uc_default_display");
                    }
                    page.addStyle(anchor);
                    page.addText(currentFormId, textareaName, null, textareaValue, defaultDisplay, page.font, 3, 1024, -1, 2, 1, false);
                }
                inTextarea = false;
                textareaValue = null;
                textareaName = null;
                return;
            }
            
            case -1178781136: {
                return;
            }
            
            // Clearing linkHandle lets later images wrap themselves in links again and stops text
            // collection.
            case 97: { // a
                if (linkHandle != null) {
                    if (linkText.length() > 0) {
                        linkText.setLength(0);
                    }
                }
                linkHandle = null;
                page.endLink();
                return;
            }
            
            case 3148996: { // form
                currentFormId = 0;
                page.closeBlock();
                return;
            }
            
            // The option is appended both to options and to the page's open select under
            // currentFormId.
            case -1010136971: { // option
                if (options == null) {
                    options = new Vector();
                }
                // An option without a value attribute submits its label, so option text "Red" with
                // no value gives value "Red".
                if (optionValue == null && optionLabel != null) {
                   optionValue = optionLabel;
                }
                Object[] data = {optionLabel, Geometry.toBytes(optionValue), Boolean.valueOf(optionSelected)};
                options.addElement(data);
                page.addOption(currentFormId, Geometry.toBytes(optionLabel), Geometry.toBytes(optionValue), null, optionSelected);
                inOption = false;
                optionValue = null;
                optionLabel = null;
                return;
            }
            
            case 3549: { // ol
                popList();
                break;
            }
            default: break;
        }
    }

    private final void finishElement() {
        page.addStyle(anchor);
        page.beginSection();
    }

    /**
     * Reads the input's attributes, then picks one page call by type: checkbox, radio, button
     * kinds, file, hidden, image, or a text field for any other type, which includes password.
     */
    private final void handleInput() {
        String value = null;
        String size_label = null;
        String type = "text";
        int size = -1;
        int maxlength = 0;
        boolean maxlength_set = false;
        boolean selected = false;
        boolean disabled = false;
        String name = getAttribute("name");
        if (hasAttribute("value")) {
            value = getAttribute("value");
        }
        if (hasAttribute("type")) {
            type = getAttribute("type");
        }
        if (hasAttribute("size")) {
            size = Geometry.parseInt(getAttribute("size"));
        }
        if (hasAttribute("maxlength")) {
            maxlength = Geometry.parseInt(getAttribute("maxlength"));
            maxlength_set = true;
        }
        if ("true".equals(getAttribute("disabled"))) {
            disabled = true;
        }
        if ("checked".equals(getAttribute("checked"))) {
            selected = true;
        }
        if (hasAttribute("uc_default_display")) {
            size_label = getAttribute("uc_default_display");
        }
        String id = getAttribute("id");
        String src = getAttribute("src");
        String alt = getAttribute("alt");
        boolean isCameraInput = "cameramodel".equals(getAttribute("extend"));
        String fileMimeTypes = getAttribute("file_type");
        String boundValue;
        // A value cached by PageNavigator for this field name in the current mode replaces the
        // value attribute.
        if (Geometry.hasText(boundValue = PageNavigator.getCached(page.navigator.mode, name))) {
            value = boundValue;
        }
        byte[] nameBytes = Geometry.toBytes(name);
        // Without an id attribute the name bytes also serve as the id.
        byte[] idBytes = (id == null  ? nameBytes : Geometry.toBytes(id));
        byte[] valueBytes = Geometry.toBytes(value);

        page.addStyle(anchor);
        if ("checkbox".equals(type)) {
            page.addCheckbox(currentFormId, nameBytes, idBytes, valueBytes, 18, 18, selected, disabled, false, false);
            
        } else if ("radio".equals(type)) {
            page.pushLinked0(currentFormId, nameBytes, idBytes, valueBytes, 18, 18, selected, disabled, false, false);
            
        } else if ("reset".equals(type) || "submit".equals(type) || "button".equals(type)) {
            // reset is kind 2; submit and button are kind 1.
            int kind = "reset".equals(type) ? 2 : 1;            
            int width = 0;
            // The width fits the value text, or with an empty value the default label string from
            // ResourceCache for that kind.
            if (Geometry.isEmpty(value)) {
                if (kind == 1) {
                    width = Geometry.stringWidth(page.font, ResourceCache.getString(35));
                } else if (kind == 2) {
                    width = Geometry.stringWidth(page.font, ResourceCache.getString(499));
                }
            } else {
                width = Geometry.stringWidth(page.font, value);
            }
            int height = Geometry.fontHeight(page.font);
            // Only a missing value gets the default label; an empty value stays empty though its
            // width came from the default label.
            if (value == null) {
                if (kind == 1) {
                    value = ResourceCache.getString(35);
                } else if (kind == 2) {
                    value = ResourceCache.getString(499);
                }
            }
            page.pushTextFlag(currentFormId, width, height, name, id, value, kind, disabled);
            
        } else if ("file".equals(type)) {
            int inputType = 0;
            int style;
            // With platform capability 10, a camera input uses style 16 alone; any other file
            // input uses style 8, plus 16 and inputType 1 with that capability; bit 1 marks
            // disabled.
            if (Platform.hasCapability10Platform() && isCameraInput) {
                style = 16;
            } else {
                style = 8;
                if (Platform.hasCapability10Platform()) {
                    inputType = 1;
                    style |= 16;
                }
            }
            if (disabled) {
                style |= 1;
            }
            page.pushSized2(currentFormId, name, id, value, fileMimeTypes, maxlength_set ? maxlength : -1, page.font, inputType, style);
            
        } else if ("hidden".equals(type)) {
            page.addHidden(nameBytes, idBytes, valueBytes, currentFormId);
            
        } else if ("image".equals(type)) {
            // The image URL is resolved against the page URL, then its request {1, aId} goes to
            // the listener when the URL is not empty.
            String relUrl = Geometry.resolveUrl(page.url, src);
            String absolutePath = Geometry.resolveUrl(page.url, relUrl);
            int aId = page.pushStore(currentFormId, nameBytes, idBytes, Geometry.toBytes(absolutePath), Geometry.toBytes(alt), disabled);
            if (relUrl != null && relUrl.length() != 0 && listener != null) {
                Object[] request = {new int[] {1, aId}, relUrl};
                listener.request(request, this, true);
            }
            
        } else {
            // Style 3 marks a password field; every other type uses style 0.
            int style = 0;
            if ("password".equals(type)) {
                style = 3;
            }
            page.addText(currentFormId, name, id, value, size_label, page.font, 1, maxlength, size, 1, style, disabled);
        }
    }

    /**
     * Parses a refresh meta content such as "5;url=file.html" into a delay token and a target URL
     * and appends the rule to linkedStyles; any exception while parsing drops the rule silently.
     */
    private final void addStyleRule(String refresh, String css) {
        if (linkedStyles == null) {
            linkedStyles = new Vector();
        }
        try {
            String url = null;            
            String[] params = {null, null};
            String delim = "|";
            if (Geometry.hasText(css)) {// e.g. 5;url=file.html
                int idx = 0;
                int length = css.length();
                // Skips leading spaces, then scans to the first comma, semicolon or space to find
                // the end of the delay token.
                while (idx != length && css.charAt(idx) == ' ') {idx++;}
                while (idx != length && css.charAt(idx) != ',' && css.charAt(idx) != ';' && css.charAt(idx) != ' ') {idx++;}
                // With no separator the whole trimmed content is the delay and no URL is read.
                if (idx == length) {
                    url = css.trim();
                } else {                    
                    url = css.substring(0, idx).trim();
                    
                    // Skips spaces after the separator; for "5; URL = 'a.html'" idx stops on the
                    // U.
                    while (++idx != length && css.charAt(idx) == ' ') {}
                    
                    int strIdx = idx;
                    // A "url"/"URL" keyword is skipped only when an equals sign follows; otherwise
                    // idx returns to the keyword's start and the text is read as the URL.
                    boolean foundURL = css.startsWith("url", idx) || css.startsWith("URL", idx);
                    if (foundURL) {
                        idx += 3;
                        while (idx != length && css.charAt(idx) == ' ') {idx++;}                        
                        if (css.charAt(idx) == '=') {
                            while (++idx != length && css.charAt(idx) == ' ') {}
                        } else {
                            idx = strIdx;
                        }
                    }
                    
                    strIdx = idx;
                    int endIdx = length;
                    // A leading quote is dropped and endIdx walks back to its match; in "5; URL =
                    // 'a.html'" this gives "a.html". With no closing quote endIdx meets strIdx and
                    // falls back to the end of the string.
                    if (strIdx < endIdx && (css.charAt(strIdx) == '"' || css.charAt(strIdx) == '\'')) {                    
                        char quote = css.charAt(strIdx);
                        strIdx++;
                        while (endIdx > strIdx && css.charAt(--endIdx) != quote) {}                        
                    }
                    if (endIdx == strIdx) {
                        endIdx = length;
                    }
                    
                    if (strIdx < length) {
                        String commandUrl = css.substring(strIdx, endIdx).trim();
                        params[1] = Geometry.resolveUrl(page.baseUrl, commandUrl);
                    }
                }
            }
            // Empty content gives delay "0" and the listener's current URL as target.
            params[0] = Geometry.isEmpty(url) ? "0" : url;
            params[1] = Geometry.isEmpty(params[1]) ? listener.currentUrl : params[1]; 
            
            // The rule holds the http-equiv text as written, then delay and URL, joined by
            // Geometry.join with "|" and ";".
            String rule = Geometry.join(refresh, delim, Geometry.join(params[0], ";", params[1]));

            linkedStyles.addElement(rule);
        } catch (Exception e) {}
    }
    
    /**
     * colspan and rowspan are read through Geometry.parseInt even when absent, so the page gets
     * whatever it returns for a missing attribute.
     */
    private final void handleTableCell() {
        int colspan = Geometry.parseInt(getAttribute("colspan"));
        int rowspan = Geometry.parseInt(getAttribute("rowspan"));
        page.addStyle(anchor);
        page.pushIfBig(rowspan, colspan);
    }
    
    private final void handleTableHeader() {
        page.addStyle(anchor);
        page.pushByte0();
    }
    
    private final void handleTableRow() {
        page.addStyle(anchor);
        page.pushEmpty20();
    }

    /**
     * A param with a non-empty type stores its value in settings under that type; a later param
     * with the same type replaces it.
     */
    private final void handleParam() {
        String type = getAttribute("type");
        String value = getAttribute("value");
        if (Geometry.hasText(type)) {
            settings.put(type, value);
        }
    }
    
    /**
     * pushList(0) marks the list as unordered, which li and handleText check through isListOfType.
     */
    private final void handleUlStart() {
        pushList(0);
        page.newLine();
    }

    /**
     * Feeds style text to logSink with a rising index when logEnabled; any exception from the
     * parser is swallowed.
     */
    public final void addLogEntry(String type, String data) {
        try {
            if (logEnabled) {
                logSink.parse(type, data, logIndex++);
            }
        } catch (Exception e) {}
    }

	/**
	 * Sends each non-empty text chunk by the flags set by the open tags, checked in a fixed order:
	 * style, title, script, option, textarea, then ordinary text unless inside a select.
	 */
	public final void handleText(String text) {
        if (Geometry.isEmpty(text)) {
            return;
        }
        // Style element text goes to the style parser keyed by the page base URL, not onto the
        // page.
        if (inStyle) {
            addLogEntry(page.baseUrl, text);
        } else if (inTitle) {
            if (Geometry.isProtocolUrl(text)) {
                throw sneakyThrow(new UnsupportedEncodingException());
            }
            page.setTitle(text);
        } else if (inScript) {
            return;
        } else if (inOption) {
            optionLabel = text;
        } else if (inTextarea) {
            textareaValue = text;
        } else if (!inSelect) {
            // The first text after an li in an ordered list is numbered from the top counter, so a
            // second item "b" becomes "2.b"; inListItem is cleared so later chunks of the same
            // item stay unnumbered.
            if (isListOfType(1) && inListItem) {
                StringBuffer item = new StringBuffer();
                int counter = 1;
                if (listStack != null && !listStack.isEmpty()) {
                    int[] peek = (int[]) listStack.peek();
                    counter = peek[0];
                }
                text = item.append(counter).append(".").append(text).toString();
                incrementListItem();
                inListItem = false;
            }
            // While a link is open its text is also gathered in linkText.
            if (linkHandle != null) {
                linkText.append(text);
            }
            page.addStyle(anchor);
            page.addText(text);
        }            
    }
    
    /**
     * Acts only while SidebarStore.csiPrefix has text and fewer than csiMaxAd comments have
     * matched; the counter rises only when the earlier conditions hold.
     */
    public final void handleUcadComment(String comment) {
        // UCAD[v=1;ad=xxxxx]
        String trimmed;
        if ((trimmed = comment.trim()).startsWith("UCAD[") && Geometry.hasText(SidebarStore.csiPrefix) && ucadCount++ < SidebarStore.csiMaxAd) {            
            if (trimmed.length() < 7)
                return;
        
            boolean valid = false;
            String version = null;
            String ad = null;
            
            try {
                // Drops "UCAD[" and the last character, then reads key=value pairs split on ";";
                // keys match in any case and a later duplicate wins.
                String substring = trimmed.substring(5, trimmed.length() - 1).trim();
                String[] split = Geometry.split(substring, ";");
                int index = -1;
                for (int i = 0; i < split.length; i++) {
                    if ((index = split[i].indexOf('=')) != -1) {
                        if ("v".equals(split[i].substring(0, index).toLowerCase())) {
                            version = split[i].substring(index + 1, split[i].length());
                        }
                        if ("ad".equals(split[i].substring(0, index).toLowerCase())) {
                            ad = split[i].substring(index + 1, split[i].length());
                        }
                    }
                }
                
                // Only version "1" is accepted; a parse error leaves valid false.
                valid = "1".equals(version);
            } catch (Exception e) {  
            }
            
            if (valid) {
                // For "UCAD[v=1;ad=42]" the command is "1;42", sent as request type 4 while this
                // thread holds the monitor, which then waits for a notify.
                String command = new StringBuffer().append(version).append(";").append(ad).toString();
                Object[] request = new Object[] {new int[] {4}, command };
                try {
                    synchronized (this) {
                        listener.request(request, this, false);
                        wait();
                    }
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Clears per-document link, form, option and style state after the base reset; the list stack
     * object is kept but emptied.
     */
    public final void reset() {
        super.reset();
        baseHref = null;
        textareaName = null;
        textareaValue = null;
        options = null;
        optionValue = null;
        optionLabel = null;
        linkedStyles = null;
        linkText = new StringBuffer();
        linkHandle = null;
        if (listStack != null) {
            listStack.removeAllElements();
        }
    }

    /**
     * Prepares the page for a new document and starts the parse; the order matters because baseUrl
     * and the style rules must be set before parseStreamBody emits anything.
     */
    public final void parseStream(InputStream stream, String url) {
        baseUrl = url;
        
        // Pending requests are cleared unless bit 1 of the settings mode is set.
        if (listener != null && !Geometry.hasFlag(settings.mode, 1)) {
            listener.clearPending();
        }
        if (!page.hasStateBit(7)) {
            page.setVerticalScroll(0);
        }
        if (listener != null) {
            page.setMark(listener.pendingId);
        }
        CardList.saveScroll(page);
        
        StringBuffer buffer = new StringBuffer();
        buffer.append("body {font-size:");
        // The body font size follows the default text font only when page state bit 14 is set:
        // size 16 maps to large, 0 to medium, anything else to small.
        if (page.hasStateBit(14)) {
            int fontSize = Geometry.getFont(Geometry.defaultTextMode()).getSize();
            if (fontSize == 16) {
                buffer.append("large");
            } else if (fontSize == 0) {
                buffer.append("medium");
            } else {
                buffer.append("small");
            }
        } else {
            buffer.append("small");
        }
        buffer.append("}");
        buffer.append("a {color:#");
        // Beginners get 0x50b4, written "50b4" by toHexString, so the rule reads "a
        // {color:#50b4}"; others use counter 142 from SettingsStore.
        buffer.append(Integer.toHexString(SettingsStore.isBeginner() ? 0x50b4 : SettingsStore.counters[142]));
        buffer.append("}");
        
        applyStyle(defaultStyleSheet, skipTagCodes, buffer.toString());
        blockTags = blockTagCodes;
        
        parseStreamBody(stream);
    }

    /**
     * Writes a multipart/form-data body to stream using the fixed boundary "FlPm4LpSXsE"; a value
     * that names a file becomes a file part copied by FileBrowser, any other value a text part
     * encoded in charset. Both loops stop early once cancelToken stops being active.
     */
    public static final byte[] writeMultipartBody(String[] keys, String[] values, String charset, OutputStream stream, ItemInfo item, CancelToken cancelToken) {
        try {            
            int filesCount = 0;
            // A first pass counts file parts so each copy can report its index against the total.
            for (int j = 0; j < keys.length && cancelToken.isActive(); j++) {
                String key = keys[j];            
                String fileName = values[j];
                if (!Geometry.isEmpty(key) && fileName != null && (fileName.startsWith("/") && !fileName.endsWith("/") || fileName.startsWith("photo://UC_Photo_"))) {
                    filesCount++;
                }
            }
            
            int filesCopied = 0;
            for (int j = 0; j < keys.length && cancelToken.isActive(); j++) {
                String key = keys[j];            
                String fileName = values[j];
                if (Geometry.isEmpty(key)) {
                    continue;
                }
                if (fileName == null) {
                    fileName = "";
                }
                if ("clientAction".equals(key)) {
                    continue;
                }
                StringBuffer header = new StringBuffer();                
                // File parts are written only for a non-empty name; a null value was turned into
                // "" above and goes out as an empty text part.
                if (fileName != null && (fileName.startsWith("/") && !fileName.endsWith("/") || fileName.startsWith("photo://UC_Photo_") || fileName.startsWith("ext:screenshot:"))) {
                    int fileIndex = filesCopied++;
                    if (!Geometry.isEmpty(fileName)) {
                        int photo = 0;
                        if (fileName.startsWith("photo://UC_Photo_")) {
                            photo = 1;
                        }
                        header.append("--").append("FlPm4LpSXsE").append("\r\n");
                        header.append("Content-Disposition: form-data; name=\"").append(key).append("\";");
                        String shortName = photo == 1 ? fileName.substring(8) : fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length());
                        header.append(" filename=\"").append(shortName).append("\"").append("\r\n");
                        // The content type comes from the extension in any case, so ".JPEG" gives
                        // image/jpeg and unknown extensions application/octet-stream.
                        if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg")) {
                            header.append("Content-Type: image/jpeg").append("\r\n");
                        } else if (fileName.toLowerCase().endsWith(".png")) {
                            header.append("Content-Type: image/png").append("\r\n");
                        } else if (fileName.toLowerCase().endsWith(".gif")) {
                            header.append("Content-Type: image/gif").append("\r\n");
                        } else if (fileName.toLowerCase().endsWith(".bmp")) {
                            header.append("Content-Type: image/bmp").append("\r\n");
                        } else {
                            header.append("Content-Type: application/octet-stream").append("\r\n");
                        }
                        header.append("\r\n");
                        stream.write(Geometry.encode(header.toString(), charset));
                        FileBrowser.copyStream(fileName, stream, cancelToken, item, fileIndex, filesCount, photo);
                        // Each part ends with CRLF before the next boundary line.
                        stream.write("\r\n".getBytes());
                    }
                } else {
                    // It is not a file
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    header.append("--").append("FlPm4LpSXsE").append("\r\n");
                    header.append("Content-Disposition: form-data; name=\"").append(key).append("\"");
                    header.append("\r\n\r\n");                    
                    os.write(header.toString().getBytes());
                    os.write(Geometry.encode(fileName, charset));
                    os.write("\r\n".getBytes());
                    stream.write(os.toByteArray());
                }
            }
            // The closing boundary adds "--" on both sides, ending the body.
            stream.write("--".getBytes());
            stream.write("FlPm4LpSXsE".getBytes());
            stream.write("--\r\n".getBytes());
        } catch (IOException e) {}
        return new byte[0];
    }
    
    /**
     * A new list starts its counter at 1 with the given type.
     */
    private void pushList(int type) {
        if (listStack == null) {
            listStack = new Stack();
        }
        listStack.push(new int[] {1, type});
    }
    
    private void popList() {
        if (listStack == null || listStack.isEmpty()) {
            return;
        }
        listStack.pop();
    }
    
    /**
     * Advances the counter of the innermost list; does nothing when no list is open.
     */
    private void incrementListItem() {
        if (listStack == null || listStack.isEmpty()) {
            return;
        }
        ((int[]) listStack.peek())[0]++;
    }
    
    /**
     * Compares the innermost list's type; false when no list is open, so li and text outside lists
     * get no numbering.
     */
    private boolean isListOfType(int listType) {       
        if (listStack == null || listStack.isEmpty()) {
            return false;
        }
        int[] peek = (int[]) listStack.peek();
        return peek[1] == listType;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable leaves unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
