/* The bytes of a data URI, for pdf.js: shared by both PDF viewer pages. */
function pdfBytes(dataUri) {
    var text = atob(dataUri.substring(dataUri.indexOf(',') + 1));
    var bytes = new Uint8Array(text.length);
    for (var i = 0; i < text.length; i++) {
        bytes[i] = text.charCodeAt(i);
    }
    return bytes;
}
