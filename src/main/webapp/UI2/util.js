// Helpers of the EAC UI that the launch page calls.

// Values kept as JSON in the browser's localStorage. The launch page stores its query
// in the legacy form, which is this plain one.
var storedObject = {
    set: function (key, value, legacy) {
        localStorage.setItem(key, JSON.stringify(value));
    },
    get: function (key) {
        var value = localStorage.getItem(key);
        return value === null ? null : JSON.parse(value);
    }
};

var Util = {
    // The saved settings, or empty ones when none were saved.
    normalizeSettings: function (saved) {
        return saved && typeof saved === 'object' ? saved : {};
    },
    // Stores the query under its key for the UI and opens the UI in a new tab.
    openTab: function (url, query) {
        storedObject.set(query.key, query);
        window.open(url, '_blank');
    }
};
