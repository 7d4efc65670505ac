/*
 * Holds back a connection's command messages until a session module is ready to take them. That
 * module is looked up in ModuleRegistry by the concrete class and the connection name. Subclasses
 * pass each incoming message to dispatchCommand with two command ids. The start id empties the
 * queue and hands the message to handleMessage; any other id goes straight to the registered
 * module once dispatching has begun, or into an in-memory queue otherwise. dispatchBuffered later
 * drains that queue into the module in arrival order, and in mastering mode tip events with codes
 * 0, 1 and 3 carry the name and message.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.subscriber.NamedSubscriber;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlRequest;
import com.renvivex.easiair.server.connection.ConnectionChannel;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.module.ModuleRegistry;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.ChannelFeatures;
import com.renvivex.easiair.server.util.MasteringHelper;
import com.renvivex.easiair.server.util.MirroringClientManager;
import com.renvivex.easiair.server.util.ScreenMirroringHelper;
import com.renvivex.log.Logger;

import java.util.ArrayDeque;
import java.util.NoSuchElementException;

public abstract class BufferingModule extends NamedSubscriber implements ConnectionChannel {

    private ArrayDeque<Message> messageBuffer;
    protected boolean bufferEnabled;
    /**
     * True after a start command or a drain, and never reset here; from then on messages go
     * straight to an existing module instead of the queue.
     */
    private boolean dispatched;

    public BufferingModule(EventBus eventBus, String name,
                           String... actions) {
        super(eventBus, name, actions);
        start();
        messageBuffer = new ArrayDeque<>();
        bufferEnabled = ChannelFeatures.isMasteringMode();
    }

    /**
     * Example with CommandModule's ids 1 and 2: command 1 clears the queue and starts a session
     * through handleMessage. Command 2 is queued or forwarded by routeMessage, and in mastering
     * mode with no module it also removes the device's stored message and posts tip 1.
     */
    protected void dispatchCommand(Message message, int bufferId, int alternativeId) {
        BaseModule module = getSession();
        if (message.getCommandId() == bufferId) {
            flushBuffer();
            handleMessage(message, module);
            if (bufferEnabled && module == null && shouldBuffer(message)) {
                send2(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 0, name, message);
            }
        } else {
            routeMessage(message, module, alternativeId);
        }
    }

    /**
     * Admins never trigger tip 0; command type 3 is judged by isRemoteAllowed, and any other type
     * counts unless isFiltered says it needs authorization.
     */
    private boolean shouldBuffer(Message message) {
        boolean needBuffer = false;
        if (!isAdmin()) {
            if (message.getCommandType() == 3) {
                needBuffer = isRemoteAllowed(message);
            } else if (!isFiltered(message)) {
                needBuffer = true;
            }
        }
        return needBuffer;
    }

    private boolean isRemoteAllowed(Message message) {
        boolean needBuffer = false;
        if (message instanceof RemoteControlRequest) {
            RemoteControlRequest rcm = ((RemoteControlRequest) message);
            // Request type 1 always counts; type 3 counts unless no mirroring module exists and
            // this name is a mirroring client; other request types and non-remote messages do not.
            switch (rcm.getRequestType()) {
                case 1:
                    needBuffer = true;
                    break;
                case 3:
                    if (!ScreenMirroringHelper.getInstance().hasNoMirroringModule() ||
                            !MirroringClientManager.getInstance().isMirroringClient(name)) {
                        needBuffer = true;
                    }
                default:
                    break;
            }
        }
        return needBuffer;
    }

    protected boolean isFiltered(Message message) {
        return MasteringHelper.getInstance().requiresAuthorization(message);
    }

    protected boolean isAdmin() {
        return DeviceManager.getInstance().isAdmin(name);
    }

    protected void onMessageHandled(Message message) {
    }

    protected void sendError(Message message) {
        send2(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 3, name, message);
    }

    private void routeMessage(Message message, BaseModule module, int alternativeId) {
        if (module == null) {
            bufferMessage(message);
            if (alternativeId == message.getCommandId() && bufferEnabled
                    && isBufferable(message.getCommandType(), alternativeId)) {
                DeviceManager.getInstance().removeDeviceMessage(name, message.getCommandType());
                send2(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 1, name, message);
            }
            onMessageHandled(message);
        } else {
            // While nothing has been dispatched, messages are queued even when a module exists, so
            // dispatchBuffered can replay them in arrival order.
            if (dispatched) {
                module.onCommand(message);
            } else {
                bufferMessage(message);
            }
        }
    }

    private boolean isBufferable(byte commandType, int alternativeId) {
        return !(commandType == 3 && alternativeId == 102);
    }

    private void bufferMessage(Message message) {
        messageBuffer.add(message);
        Logger.debug(TAG, "bufferMessage message:" + message.toString());
    }

    protected void sendToClient(Object object) {
        ResponseSender.getInstance().send(name, object);
    }

    /**
     * Returns null rather than throwing on an empty queue, which is what ends the loop in
     * dispatchBuffered.
     */
    private Message pollBuffered() {
        Message poll = null;
        try {
            poll = messageBuffer.remove();
        } catch (NoSuchElementException e) {
            Logger.debug(TAG, "removeMessageFromBuffer not more message in buffer");
        }
        return poll;
    }

    private void flushBuffer() {
        dispatched = true;
        messageBuffer.clear();
        Logger.debug(TAG, "flushMessageBuffer");
    }

    public void dispatchBuffered() {
        Message message = pollBuffered();
        // The module is looked up once; if it is null, each queued message is still polled, logged
        // as an error and dropped.
        BaseModule module = getSession();
        while (message != null) {
            Logger.debug(TAG, "dispatchBufferMessages message:"
                    + message.toString());
            if (module != null) {
                module.onCommand(message);
            } else {
                Logger.error(TAG, "dispatchBufferMessages error because module is null. message:"
                        + message.toString());
            }
            message = pollBuffered();
        }
        dispatched = true;
    }

    @Override
    public void send2(Event event, Object... objects) {
        super.send2(event, objects);
    }

    @Override
    public void start() {
        ModuleRegistry.getInstance().registerListener(this.getClass(), name, this);
    }

    @Override
    public void stop() {
        ModuleRegistry.getInstance().unregisterListener(this.getClass(), name);
    }

    @Override
    public BaseModule getSession() {
        return ModuleRegistry.getInstance().getModule(this.getClass(), name);
    }

    @Override
    public void onStop() {
        // Pending messages are discarded before this instance is removed from ModuleRegistry and
        // the parent stop runs.
        flushBuffer();
        stop();
        super.onStop();
    }

}
