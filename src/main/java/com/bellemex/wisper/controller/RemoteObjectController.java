/*
 * Incoming JSON goes through handleMessage, which parses it, gives each request a reply block,
 * shows it to the gateway callback, and then routes it by method name to createInstance,
 * callStaticMethod or callInstanceMethod. Those check the arguments, run the call block or the
 * Java method by reflection, and answer through the reply block and sendMessage. The class,
 * instance, pending-request and extras maps are read and written only while holding this object's
 * lock, while calls into instances, blocks and the callback run outside it. Classes must be
 * registered before the remote side names them, or the call is answered with an error.
 */
package com.bellemex.wisper.controller;

import android.util.Log;

import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import org.json.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the registered RPC classes and their instances, and answers the messages of the remote
 * side:
 * <ul>
 * <li>"Class.method" calls a static method,</li>
 * <li>"Class~" creates an instance and answers {"id": identifier} (an instance method "~" with a
 * call block replaces this),</li>
 * <li>"Class:method" calls an instance method, params[0] being the instance identifier,</li>
 * <li>the event "Class:!" [identifier, property, value] writes a READ_WRITE property,</li>
 * <li>a response or error to a request sent from here goes to that request's response block.</li>
 * </ul>
 * A request that cannot be routed is answered with an error message.
 */
public class RemoteObjectController {
    private static final String TAG = "Wisper";
    private static final int PARSE_ERROR = -32700;
    private static final int METHOD_NOT_FOUND = -32601;
    private static final int INVALID_PARAMS = -32602;

    private final GatewayCallback callback;
    /**
     * Free key-value store for other code sharing this controller; nothing here reads it.
     */
    private final Map<String, Object> extras = new HashMap<>();
    private final Map<String, WisperClassModel> classes = new HashMap<>();
    /**
     * Insertion order makes flushInstances destruct instances in the order they were added, and
     * makes the identity search scan the oldest first.
     */
    private final Map<String, WisperInstanceModel> instances = new LinkedHashMap<>();
    /**
     * Outgoing requests that have a response block, keyed by identifier until their answer
     * arrives.
     */
    private final Map<String, Request> pendingRequests = new HashMap<>();
    /**
     * One counter serves both instance identifiers and generated request identifiers, so generated
     * values never repeat within a controller: adding an instance gives "1", and a request sent
     * next gets "2".
     */
    private final AtomicInteger lastIdentifier = new AtomicInteger();

    public RemoteObjectController(GatewayCallback callback) {
        this.callback = callback;
    }

    public synchronized void setExtra(String key, Object value) {
        extras.put(key, value);
    }

    public synchronized Object getExtra(String key) {
        return extras.get(key);
    }

    public synchronized void registerClass(WisperClassModel classModel) {
        classes.put(classModel.getMapName(), classModel);
    }

    /**
     * Makes instance known to the remote side under a new identifier and hands it this controller.
     */
    public WisperInstanceModel addRpcObjectInstance(Object instance, WisperClassModel classModel) {
        // The atomic counter gives a distinct identifier without holding the lock; only the map
        // write needs the lock.
        WisperInstanceModel instanceModel = new WisperInstanceModel(instance,
                String.valueOf(lastIdentifier.incrementAndGet()), classModel);
        synchronized (this) {
            instances.put(instanceModel.getInstanceIdentifier(), instanceModel);
        }
        // Plain objects are registered too, but only a Wisper is told its controller.
        if (instance instanceof Wisper) {
            ((Wisper) instance).setRemoteObjectController(this);
        }
        return instanceModel;
    }

    public synchronized WisperInstanceModel getWisperClassInstance(String instanceIdentifier) {
        return instances.get(instanceIdentifier);
    }

    public synchronized WisperInstanceModel getWisperClassInstance(Object instance) {
        // Compares by identity, not equals, so two equal objects still map to their own entries.
        // The scan is linear in the number of instances.
        for (WisperInstanceModel instanceModel : instances.values()) {
            if (instanceModel.getInstance() == instance) {
                return instanceModel;
            }
        }
        return null;
    }

    /**
     * Destructs and forgets every instance.
     */
    public void flushInstances() {
        List<WisperInstanceModel> flushed;
        synchronized (this) {
            // Copied under the lock so that destruct runs without the lock held and without
            // iterating the live map while destruct calls back into this controller.
            flushed = new ArrayList<>(instances.values());
        }
        // Destructed while still known, since destruct may send events about the instance.
        for (WisperInstanceModel instanceModel : flushed) {
            if (instanceModel.getInstance() instanceof Wisper) {
                ((Wisper) instanceModel.getInstance()).destruct();
            }
        }
        synchronized (this) {
            instances.clear();
        }
    }

    /**
     * Sends the instance event name = value of a known instance; unknown instances send nothing.
     */
    public void sendInstanceEvent(Object instance, String name, Object value) {
        // Unknown here means never added or already flushed.
        WisperInstanceModel instanceModel = getWisperClassInstance(instance);
        if (instanceModel != null) {
            sendMessage(new RPCEventBuilder().withMethodName(instanceModel.getWisperClassModel().getMapName())
                    .withInstanceIdentifier(instanceModel.getInstanceIdentifier()).withName(name)
                    .withValue(value).buildInstanceEvent());
        }
    }

    /**
     * Sends a message to the remote side. A request without identifier gets one, and when it has
     * a response block, the answer goes there.
     */
    public void sendMessage(AbstractMessage message) {
        if (message instanceof Request) {
            Request request = (Request) message;
            // The identifier is assigned before the request is stored, because the pending map is
            // keyed by it. A request that already has an identifier keeps it, and a second pending
            // request with the same identifier replaces the first.
            if (request.getIdentifier() == null) {
                request.setIdentifier(String.valueOf(lastIdentifier.incrementAndGet()));
            }
            // A request without a response block is not kept, so handleMessage drops any answer to
            // it.
            if (request.getResponseBlock() != null) {
                synchronized (this) {
                    pendingRequests.put(request.getIdentifier(), request);
                }
            }
        }
        try {
            callback.gatewayGeneratedMessage(message.toJsonString());
        } catch (JSONException e) {
            Log.w(TAG, "Message not sent", e);
        }
    }

    /**
     * Handles one JSON message from the remote side. The gateway callback sees the message first;
     * a request that it has answered already (the handshake) is not routed further.
     */
    public void handleMessage(String json) {
        AbstractMessage message;
        try {
            // RuntimeException is caught as well, so malformed input of any kind gets a parse
            // error; that error carries no request identifier.
            message = AbstractMessage.parse(json);
        } catch (JSONException | RuntimeException e) {
            sendMessage(new RPCErrorMessageBuilder(ErrorDomain.RPC, PARSE_ERROR).withMessage(e.getMessage()).build());
            return;
        }
        ReplyBlock reply = null;
        // The reply block is set before the callback runs, so the callback can answer a request
        // itself. Every answer, whether from the callback, a call block or this class, then goes
        // out through sendMessage.
        if (message instanceof Request) {
            reply = new ReplyBlock();
            ((Request) message).setResponseBlock(reply);
        }
        callback.gatewayReceivedMessage(message);
        if (message instanceof Request) {
            // reply is not null here, because it was created under the same condition above.
            if (!reply.sent) {
                handleRequest((Request) message);
            }
        } else if (message instanceof Event) {
            handleEvent((Event) message);
        } else if (message instanceof Response) {
            // The entry is removed on first use, so a second response with the same identifier
            // finds nothing and is ignored.
            Request request = takePendingRequest(((Response) message).getIdentifier());
            if (request != null) {
                request.getResponseBlock().perform((Response) message, null);
            }
        } else {
            // Anything that is not a request, event or response is handled as an error message by
            // this cast.
            Request request = takePendingRequest(((RPCErrorMessage) message).getIdentifier());
            if (request != null) {
                request.getResponseBlock().perform(null, (RPCErrorMessage) message);
            }
        }
    }

    private synchronized Request takePendingRequest(String identifier) {
        return identifier == null ? null : pendingRequests.remove(identifier);
    }

    private synchronized WisperClassModel getClassModel(String mapName) {
        return classes.get(mapName);
    }

    private void handleRequest(Request request) {
        String method = request.getMethod();
        // The colon test comes first, so "A:b" is an instance call whatever follows. Next, a
        // trailing "~" means construction. Otherwise the last dot splits class from method:
        // "wisp.ai.Camera.open" gives class "wisp.ai.Camera" and method "open", and a name without
        // a dot gives class "" and the whole name as the method.
        int colon = method.indexOf(':');
        // The catches run from specific to general. NoSuchMethodException is a
        // ReflectiveOperationException and IllegalArgumentException is a RuntimeException, so
        // moving the last catch up would hide both codes.
        try {
            if (colon >= 0) {
                callInstanceMethod(method.substring(0, colon), method.substring(colon + 1), request);
            } else if (method.endsWith("~")) {
                createInstance(method.substring(0, method.length() - 1), request);
            } else {
                int dot = method.lastIndexOf('.');
                callStaticMethod(method.substring(0, Math.max(dot, 0)), method.substring(dot + 1), request);
            }
        } catch (NoSuchMethodException e) {
            replyError(request, ErrorDomain.RPC, METHOD_NOT_FOUND, e.getMessage());
        } catch (IllegalArgumentException e) {
            replyError(request, ErrorDomain.RPC, INVALID_PARAMS, e.getMessage());
        } catch (InvocationTargetException e) {
            // Reports the exception thrown inside the called method rather than its reflective
            // wrapper.
            replyError(request, ErrorDomain.NATIVE, 0, String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            replyError(request, ErrorDomain.NATIVE, 0, String.valueOf(e));
        }
    }

    private void createInstance(String mapName, Request request) throws ReflectiveOperationException {
        WisperClassModel classModel = getClassModel(mapName);
        if (classModel == null) {
            throw new NoSuchMethodException("No class " + mapName);
        }
        // A "~" call block takes over construction completely: it gets a null instance and must
        // add the instance and answer the request itself.
        WisperMethod constructor = classModel.getInstanceMethod("~");
        if (constructor != null && constructor.getCallBlock() != null) {
            constructor.getCallBlock().perform(this, null, constructor, request);
            return;
        }
        // newInstance needs an accessible no-argument constructor; if it fails, the exception
        // reaches handleRequest and is answered in the NATIVE domain. A successful answer looks
        // like {"id": "3"}.
        WisperInstanceModel instanceModel = addRpcObjectInstance(classModel.getClassRef().newInstance(), classModel);
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", instanceModel.getInstanceIdentifier());
        Response response = request.createResponse();
        response.setResult(result);
        request.getResponseBlock().perform(response, null);
    }

    private void callStaticMethod(String mapName, String methodName, Request request)
            throws ReflectiveOperationException {
        WisperClassModel classModel = getClassModel(mapName);
        // A missing class and a missing method both end as METHOD_NOT_FOUND.
        WisperMethod method = classModel == null ? null : classModel.getStaticMethod(methodName);
        if (method == null) {
            throw new NoSuchMethodException("No static method " + request.getMethod());
        }
        call(method, null, classModel.getClassRef(), request, request.getParams());
    }

    private void callInstanceMethod(String mapName, String methodName, Request request)
            throws ReflectiveOperationException {
        Object[] params = request.getParams();
        // params[0] must be the identifier string of a known instance of the class named in the
        // method. For example, calling "wisp.test.TestObject:x" with a camera's identifier is
        // answered with INVALID_PARAMS.
        WisperInstanceModel instanceModel = params.length > 0 && params[0] instanceof String
                ? getWisperClassInstance((String) params[0]) : null;
        if (instanceModel == null || !instanceModel.getWisperClassModel().getMapName().equals(mapName)) {
            throw new IllegalArgumentException("No " + mapName + " instance " + (params.length > 0 ? params[0] : null));
        }
        WisperMethod method = instanceModel.getWisperClassModel().getInstanceMethod(methodName);
        if (method == null) {
            throw new NoSuchMethodException("No instance method " + request.getMethod());
        }
        // The identifier is dropped from the arguments. The method is looked up on the instance's
        // runtime class, so public methods of a subclass are found.
        call(method, instanceModel, instanceModel.getInstance().getClass(), request,
                Arrays.copyOfRange(params, 1, params.length));
    }

    /**
     * Runs the call block, or calls the Java method with the arguments checked against the
     * parameter types and answers with its return value.
     */
    private void call(WisperMethod method, WisperInstanceModel instanceModel, Class<?> target, Request request,
            Object[] arguments) throws ReflectiveOperationException {
        // A call block gets the whole request, so for instance methods its params still start with
        // the identifier.
        if (method.getCallBlock() != null) {
            method.getCallBlock().perform(this, instanceModel, method, request);
            return;
        }
        WisperParameterType[] types = method.getParameterTypes();
        // The count must match exactly; there are no optional parameters.
        if (arguments.length != types.length) {
            throw new IllegalArgumentException(request.getMethod() + " takes " + types.length + " parameters");
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = toParameter(arguments[i], types[i]);
        }
        // Matches by name, parameter count and static-ness only; the Java parameter types are not
        // compared. When a value does not fit, such as a Double for an int parameter, invoke
        // throws IllegalArgumentException, which is answered as INVALID_PARAMS.
        Method javaMethod = findMethod(target, method.getJavaMethodName(), types.length, instanceModel == null);
        Response response = request.createResponse();
        // The return value becomes the result. A void method gives null, and a static call passes
        // null as the receiver.
        response.setResult(javaMethod.invoke(instanceModel == null ? null : instanceModel.getInstance(), values));
        request.getResponseBlock().perform(response, null);
    }

    private void handleEvent(Event event) {
        // An event changes nothing unless it names a known instance and a READ_WRITE property of
        // that instance's class; every other event is ignored silently.
        WisperInstanceModel instanceModel = event.isInstanceEvent()
                ? getWisperClassInstance(event.getInstanceIdentifier()) : null;
        WisperProperty property = instanceModel == null ? null
                : instanceModel.getWisperClassModel().getProperty(event.getName());
        if (property == null || property.getAccess() != WisperPropertyAccess.READ_WRITE) {
            return;
        }
        Object instance = instanceModel.getInstance();
        try {
            // Failures are only logged, because events get no reply.
            findMethod(instance.getClass(), property.getSetterName(), 1, false)
                    .invoke(instance, toParameter(event.getValue(), property.getType()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "Property " + event.getName() + " not set", e);
        }
    }

    private static Method findMethod(Class<?> target, String name, int parameterCount, boolean isStatic)
            throws NoSuchMethodException {
        // getMethods returns public methods only, inherited ones included.
        for (Method method : target.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount
                    && Modifier.isStatic(method.getModifiers()) == isStatic) {
                return method;
            }
        }
        throw new NoSuchMethodException("No method " + name + " in " + target.getName());
    }

    /**
     * Checks a remote value against its type; an INSTANCE identifier becomes the instance.
     */
    private Object toParameter(Object value, WisperParameterType type) {
        // null passes for every type; if the Java parameter is a primitive, invoke then fails.
        if (value == null) {
            return null;
        }
        switch (type) {
            case STRING:
                if (value instanceof String) {
                    return value;
                }
                break;
            case NUMBER:
                if (value instanceof Number) {
                    return value;
                }
                break;
            case BOOLEAN:
                if (value instanceof Boolean) {
                    return value;
                }
                break;
            case HASHMAP:
                // Only a HashMap is accepted, not any other Map type, and ARRAY likewise needs an
                // Object[].
                if (value instanceof HashMap) {
                    return value;
                }
                break;
            case ARRAY:
                if (value instanceof Object[]) {
                    return value;
                }
                break;
            case INSTANCE:
                // The identifier must belong to a known instance; an instance of any class is
                // accepted.
                WisperInstanceModel instanceModel = value instanceof String
                        ? getWisperClassInstance((String) value) : null;
                if (instanceModel != null) {
                    return instanceModel.getInstance();
                }
                break;
        }
        // Reached whenever the type does not match, for example "Expected NUMBER, got abc"; a
        // request gets this as INVALID_PARAMS.
        throw new IllegalArgumentException("Expected " + type + ", got " + value);
    }

    private void replyError(Request request, ErrorDomain domain, int code, String message) {
        // The request identifier lets the remote side match the error to its call.
        request.getResponseBlock().perform(null, new RPCErrorMessageBuilder(domain, code)
                .withId(request.getIdentifier()).withMessage(message).build());
    }

    /**
     * Answers a request from the remote side. A response whose result is an error message sends
     * that error.
     */
    private class ReplyBlock implements ResponseBlock {
        /**
         * handleMessage reads this right after the gateway callback returns, to tell whether the
         * callback already answered.
         */
        private boolean sent;

        @Override
        public void perform(Response response, RPCErrorMessage error) {
            sent = true;
            if (error != null) {
                sendMessage(error);
            } else if (response.getResult() instanceof RPCErrorMessage) {
                sendMessage((RPCErrorMessage) response.getResult());
            } else {
                sendMessage(response);
            }
        }
    }
}
