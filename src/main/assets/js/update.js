/* Assist input updates. updateElements({"descriptors":[descriptor, ...]}) sets each field that
   input.js reported under the descriptor's index to the descriptor's "value" or "checked". No
   change event is fired, so the update is not reported back. Injected like input.js, so it has
   neither line comments nor percent signs. */
window.updateElements = function (update) {
    for (var i = 0; i < update.descriptors.length; i++) {
        var descriptor = update.descriptors[i];
        var element = (window.assistInputElements || [])[descriptor.index];
        if (!element) {
            continue;
        }
        if (descriptor.checked !== undefined) {
            element.checked = descriptor.checked;
        }
        if (descriptor.value !== undefined && descriptor.checked === undefined) {
            element.value = descriptor.value;
        }
    }
};
