// Bootstrap of the ad SDK's controller page: native code delivers each message as
// wisp.rpc.message('...'); the page's handlers get it, and wisp.rpc.send hands an answer back
// through the sdk bridge (JSExecutor.message).
var wisp = window.wisp || {};
wisp.rpc = wisp.rpc || {};
wisp.rpc.handlers = wisp.rpc.handlers || [];
wisp.rpc.message = function (text) {
    for (var i = 0; i < wisp.rpc.handlers.length; i++) {
        wisp.rpc.handlers[i](text);
    }
};
wisp.rpc.send = function (text) {
    sdk.message(text);
};
window.wisp = wisp;
