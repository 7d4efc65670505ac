/*
 * Builds its window in the constructor: it inflates the layout, adds a SurfaceViewRenderer to the
 * container, reports size changes to the sender and creates a PeerConnectionClient for the
 * sender's ip with the renderer attached. onMessage accepts the share; onCommand feeds the offer
 * and candidates to the peer client. Command 2 passes ACTION_STOP to the registry, and invoke,
 * subscribed to that action, removes the module from ScreenActivity; onFinish tells the sender
 * before removing it. destroy closes the peer client and releases the renderer before the base
 * teardown.
 */
package com.renvivex.easiair.server.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.renvivex.callback.Callback2;
import com.renvivex.core.bus.Event;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.webrtc.Candidate;
import com.renvivex.easiair.protocol.webrtc.Sdp;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.handler.ScreenShareSession;
import com.renvivex.easiair.server.webrtc.PeerConnectionClient;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * WebRTC screen share (type 10): the sender's SDP offer (10/3) and ICE candidates (10/4) go to a
 * PeerConnectionClient, whose answer and local candidates go back through ScreenShareSession
 * (10/103, 10/104); the remote video is drawn in this window. 10/2 from the sender closes it.
 */
public class ScreenShareModule extends BaseModule implements View.OnClickListener, Callback2 {

    /**
     * Set to null in destroy, so getView returns null afterwards.
     */
    private View rootView;
    private SurfaceViewRenderer renderer;
    private PeerConnectionClient peerClient;

    public ScreenShareModule(Context context, String ip) {
        super(ScreenShareSession.class, context, ip, (byte) 10);
        // Inflated with no parent; attaching it is left to whoever calls getView.
        rootView = LayoutInflater.from(context).inflate(R.layout.module_airplay, null);
        rootView.findViewById(R.id.close_imageView).setOnClickListener(this);
        // Created in code and added to surface_container; the same renderer is handed to the peer
        // client below.
        renderer = new SurfaceViewRenderer(context);
        ((FrameLayout) rootView.findViewById(R.id.surface_container)).addView(renderer);
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only real size changes are sent: a relayout from 1280x720 to 1280x720 sends
                // nothing, a change to 1920x1080 sends 1920 and 1080. The first layout has old
                // bounds of 0, so it is sent unless the new size is 0x0.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    dispatchAction(createAction(ScreenShareSession.ACTION_SCREEN_SIZE), right - left, bottom - top);
                }
            }
        });
        initBubble();
        // The peer connection exists from construction, keyed by the sender ip, so an offer
        // handled later in onCommand has a connection to apply to.
        peerClient = new PeerConnectionClient();
        peerClient.createPeerConnection();
        peerClient.setPeerId(ip);
        peerClient.addRenderer(renderer);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onMessage(Message message) {
        // Answers 1 to the start request, then calls dispatchBuffered from the base class.
        dispatchAction(createAction(ScreenShareSession.ACTION_START_RESPONSE), 1);
        dispatchBuffered();
    }

    @Override
    public void onCommand(Message message) {
        switch (message.getCommandId()) {
            case 2:
                // Published as ACTION_STOP through the registry; the removal itself happens in
                // invoke, subscribed to that action in registerListener.
                handleAction(createAction(ScreenShareSession.ACTION_STOP));
                break;
            case 3:
                Logger.d(tag, "remote offer");
                // Command 3 must be an Sdp; its type field is ignored and the text is always set
                // as an OFFER, with the answer created right after.
                peerClient.setRemoteSdp(new SessionDescription(SessionDescription.Type.OFFER, ((Sdp) message).getSdp()));
                peerClient.createAnswer();
                break;
            case 4:
                Candidate candidate = (Candidate) message;
                // The argument order follows IceCandidate(sdpMid, sdpMLineIndex, sdp), not the
                // field order of Candidate.
                peerClient.addIceCandidate(new IceCandidate(candidate.getSdpMid(), candidate.getSdpMLineIndex(),
                        candidate.getCandidate()));
                break;
            default:
                break;
        }
    }

    @Override
    public void invoke(Event event, Object... args) {
        // Only ACTION_STOP leads to removal, always with animation; other events are ignored.
        if (event.equals(createAction(ScreenShareSession.ACTION_STOP))) {
            // With no activity there is nothing to remove the module from, so nothing happens.
            ScreenActivity activity = getActivity();
            if (activity != null) {
                activity.removeModule(this, true);
            }
        }
    }

    /**
     * Tells the sender (10/102) and closes the window.
     */
    @Override
    public void onFinish(boolean fromServer, boolean animation) {
        // The sender is told and the device entry dropped before the window is removed.
        dispatchAction(createAction(ScreenShareSession.ACTION_STOP_FROM_SERVER), fromServer);
        DeviceManager.getInstance().removeDeviceMessage(moduleId, moduleType);
        ScreenActivity activity = getActivity();
        if (activity != null) {
            activity.removeModule(this, animation);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_imageView) {
            // The close button counts as a local stop: fromServer false, with animation.
            onFinish(false, true);
        }
    }

    @Override
    public void destroy() {
        // The connection is closed first, then the renderer it draws into is released, then the
        // view reference is dropped.
        peerClient.close();
        renderer.release();
        rootView = null;
        super.destroy();
    }

    @Override
    protected void handleAction(Event action, Object... args) {
        ModuleRegistry.getInstance().notifyListener(ScreenShareSession.class, moduleId, action, args);
    }

    @Override
    protected void registerListener() {
        ModuleRegistry.getInstance().registerModule(ScreenShareSession.class, this);
        // Subscribing here and unsubscribing in unregisterListener ties the stop listener to the
        // module's registration.
        subscribeActions(this, createAction(ScreenShareSession.ACTION_STOP));
    }

    @Override
    protected void unregisterListener() {
        ModuleRegistry.getInstance().unregisterModule(ScreenShareSession.class, moduleId);
        unsubscribe(createAction(ScreenShareSession.ACTION_STOP));
    }
}
