/* Assist input tracking. Finds the page's input fields, gives each an index and reports them, their
   changes and clicks on text fields to the inputElementsCallback the SDK adds to the web view. A
   field's descriptor holds "index", "type" (text, select, checkbox or radio), "label", and
   "value" or "checked"; a select adds its "options", a radio button its "group". The SDK injects
   this file as a javascript: URL, which loses line breaks and percent signs, so it has neither
   line comments nor percent signs and ends every statement with a semicolon. */
window.assistInputElements = [];

window.assistLabelOf = function (element) {
    if (element.labels && element.labels.length > 0) {
        return element.labels[0].textContent.trim();
    }
    return element.getAttribute('aria-label') || element.placeholder || element.name || '';
};

window.assistDescribeInputElement = function (element, index) {
    var type = element.tagName.toLowerCase() === 'select' ? 'select' : (element.type || 'text').toLowerCase();
    if (['select', 'checkbox', 'radio'].indexOf(type) < 0) {
        type = 'text';
    }
    var descriptor = { index: index, type: type, label: window.assistLabelOf(element) };
    if (type === 'checkbox' || type === 'radio') {
        descriptor.checked = element.checked;
        if (type === 'radio') {
            descriptor.group = element.name;
        }
    } else {
        descriptor.value = element.value;
    }
    if (type === 'select') {
        descriptor.options = [];
        for (var i = 0; i < element.options.length; i++) {
            descriptor.options.push({ label: element.options[i].text, value: element.options[i].value });
        }
    }
    return descriptor;
};

window.assistTrackInputElement = function (element, index) {
    var tracked = element.assistIndex !== undefined;
    element.assistIndex = index;
    if (tracked) {
        return;
    }
    var changed = function () {
        inputElementsCallback.onInputElementChanged(JSON.stringify(window.assistDescribeInputElement(element, element.assistIndex)));
    };
    element.addEventListener('input', changed);
    element.addEventListener('change', changed);
    element.addEventListener('click', function () {
        var descriptor = window.assistDescribeInputElement(element, element.assistIndex);
        if (descriptor.type === 'text') {
            inputElementsCallback.onInputElementClicked(JSON.stringify(descriptor));
        }
    });
};

window.assistReportInputElements = function () {
    var fields = document.querySelectorAll('input, select, textarea');
    var descriptors = [];
    window.assistInputElements = [];
    for (var i = 0; i < fields.length; i++) {
        var element = fields[i];
        if (['hidden', 'submit', 'button', 'reset', 'image', 'file'].indexOf((element.type || '').toLowerCase()) >= 0) {
            continue;
        }
        var index = window.assistInputElements.length;
        window.assistInputElements.push(element);
        window.assistTrackInputElement(element, index);
        descriptors.push(window.assistDescribeInputElement(element, index));
    }
    inputElementsCallback.onNewInputElements(JSON.stringify({ descriptors: descriptors }));
};

window.getInputElementsWhenLoaded = function () {
    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', window.assistReportInputElements);
    } else {
        window.assistReportInputElements();
    }
};
