/*
 * Abstract base for screen modules. The constructor binds an EventDispatcher to the context's main
 * looper, keeps the hosting ScreenActivity weakly, registers on EventBus, calls the subclass
 * registerListener hook and updates the device message state. Events arriving through onEvent are
 * handed to that dispatcher, while subclasses publish through dispatchAction and subscribe through
 * the subscribe methods. start, stop, pause and resume only change flags and call hooks. The
 * full-screen bubble asks the activity to enter or leave full screen depending on fullScreen.
 */
package com.renvivex.easiair.server.module;

import android.content.Context;
import android.view.View;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.handler.BufferingModule;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.util.ScreenHelper;
import com.renvivex.easiair.server.view.BubbleView;
import com.renvivex.callback.Callback2;
import com.renvivex.callback.Subscriber;
import com.renvivex.dispatch.EventDispatcher;
import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

import java.lang.ref.WeakReference;

/**
 * 模块的抽象实现基类
 *
 */
public abstract class BaseModule implements Subscriber {

    /**
     * Weak so that a module does not keep a finished activity alive; it is only set when the
     * context is a ScreenActivity.
     */
    private WeakReference<ScreenActivity> activityRef;

    /**
     * Simple name of the runtime subclass, e.g. "AirPlayModule", so logs show the concrete module.
     */
    protected String tag = getClass().getSimpleName();

    /** 上下文 */
    protected Context context;

    /** 行为处理的总线 */
    private EventDispatcher handler;

    /** 行为处理单元 */
    protected Class<? extends BufferingModule> logicClass;

    /** 模块id */
    protected String moduleId;

    /** 模块类型 */
    protected byte moduleType;

    /** 气泡 */
    protected BubbleView bubbleView;

    /**
     * Set at construction when ScreenHelper has a focused screen; pause sets it to true and resume
     * to false.
     */
    protected boolean visible;

    /** 是否已启动 */
    protected boolean started;

    /** 标志全屏  */
    protected boolean fullScreen;

    /** 请求的序号 */
    protected int requestSequence;

    /**
     * 构造器
     *
     * @param name
     * @param context
     */
    public BaseModule(Class<? extends BufferingModule> name, Context context, String moduleId, byte moduleType) {
        this.handler = new EventDispatcher(context.getMainLooper());
        this.logicClass = name;
        this.context = context;
        if (this.context instanceof ScreenActivity) {
            activityRef = new WeakReference<>((ScreenActivity) context);
        }
        this.moduleId = moduleId;
        this.moduleType = moduleType;
        EventBus.getInstance().register(this);
        // registerListener runs here, before any subclass constructor body. moduleId and
        // moduleType are already set at this point, but subclass fields are not.
        registerListener();
        startService(moduleId, moduleType);
        Logger.d(tag, "create");
        ScreenHelper screenHelper = ScreenHelper.getInstance();
        if (screenHelper.getFocusedScreen() != null) {
            visible = true;
        }

    }

    /**
     * 更新设备消息状态
     *
     * @param moduleId
     * @param moduleType
     */
    protected void startService(String moduleId, byte moduleType) {
        DeviceManager.getInstance().modifyDeviceMessageState(moduleId, moduleType, 2, true);
    }

    /**
     * 更新模块处理的action
     *
     * @param action
     * @param args
     */
    protected void dispatchAction(Event action, Object... args) {
        handler.post(action, args);
    }

    /**
     * 添加子监听器
     *
     * @param action
     * @param subscriber
     */
    protected void sendTo(Event action, Callback2 subscriber, Object... args) {
        handler.addSubscriber(action, subscriber, args);
    }

    /**
     * 添加订阅的名字
     *
     * @param subscriber
     * @param actions
     */
    protected void subscribeTo(Callback2 subscriber, String... actions) {
        handler.subscribeNamed(subscriber, actions);
    }

    /**
     * 添加订阅的action
     *
     * @param subscriber
     * @param actions
     */
    protected void subscribeActions(Callback2 subscriber, Event... actions) {
        handler.subscribeEvents(subscriber, actions);
    }

    /**
     * 取消注册
     * @param actions
     */
    protected void unsubscribeTo(String... actions) {
        handler.unsubscribeNamed(actions);
    }

    protected void unsubscribe(Event... actions) {
        handler.unsubscribeEvents(actions);
    }

    /**
     * 返回数据
     *
     * @param content
     * @param args
     */
    @Override
    public void onEvent(Event content, Object... args) {
        /** 执行action 处理动作行为 */
        handler.dispatch(content, args);
    }

    /**
     * 模块的销毁函数
     */
    public void destroy() {
        Logger.d(tag, "destroy");
        // Subclass listeners are removed before the dispatcher is cleared and the bus registration
        // dropped. Afterwards context is null and getActivity returns null.
        unregisterListener();
        handler.clear();
        EventBus.getInstance().unregister(this);
        context = null;
        activityRef = null;
    }

    /**
     * 获取当前的context
     *
     * @return
     */
    protected ScreenActivity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * 创建action
     *
     * @param actionString
     * @return
     */
    protected Event createAction(String actionString) {
        return new Event(actionString, moduleId);
    }

    /**
     * 获取模块id
     *
     * @return
     */
    public String getModuleId() {
        return moduleId;
    }

    /**
     * 获取模块类型
     *
     * @return
     */
    public byte getModuleType() {
        return moduleType;
    }

    public abstract void onMessage(Message message);

    public abstract void onCommand(Message message);

    protected abstract void handleAction(Event action, Object... args);

    protected abstract void registerListener();

    protected abstract void unregisterListener();

    public void onFinish(boolean isByUser, boolean animation) {

    }

    /**
     * 获取view
     */
    public View getView() {
        return null;
    }

    public void updateSurface() {

    }

    public void start() {
        // start re-runs onStart even if the module is already started, while stop calls onStop
        // only once per start.
        started = true;
        onStart();
    }

    public void stop() {
        if (started) {
            started = false;
            onStop();
        }
    }

    /**
     * 暂停窗口
     */
    public void pause() {
        visible = true;
    }

    /**
     * 回复窗口
     */
    public void resume() {
        visible = false;
    }

    protected void onStart() {

    }

    protected void onStop() {

    }

    /**
     * 分发缓存的消息
     */
    protected void dispatchBuffered() {
        // Finds the logic module of logicClass with this moduleId on EventBus and lets it flush
        // its buffered messages; if none is registered, nothing is flushed.
        BufferingModule logic = EventBus.getInstance().getModule(logicClass, moduleId);
        if (logic != null) {
            logic.dispatchBuffered();
        } else {
            Logger.f(tag, "dispatchBufferMessage not success because logic is null");
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /** 全屏修改 */
    protected void onScreenChanged() {

    }

    // 全屏
    private void toggleScreen() {
        ScreenActivity activity = getActivity();
        if (activity != null) {
            // fullScreen decides the direction: false asks the activity to enter full screen and
            // true to exit, both with mode 1.
            if (!fullScreen) {
                activity.startFullScreen(moduleId, 1);
            } else {
                activity.exitFullScreen(moduleId, 1);
            }
        }
    }

    public void setFullScreen(int displayXid) {
        // Posts the window response with false and displayXid, resets the bubble to the
        // full-screen icon with count 0, and clears fullScreen so the next bubble click calls
        // startFullScreen.
        dispatchAction(new Event(ConnectHandler.ACTION_MONOPOLY_WINDOW_RESPONSE), moduleId, false, displayXid);
        bubbleView.setImageResource(R.drawable.icon_full_screen);
        setBubbleCount(0);
        fullScreen = false;
        onScreenChanged();
    }

    public void setSplitScreen(int displayXid) {
        // Posts true, shows the split-screen icon with a count equal to the screen count, and sets
        // fullScreen so the next bubble click calls exitFullScreen.
        dispatchAction(new Event(ConnectHandler.ACTION_MONOPOLY_WINDOW_RESPONSE), moduleId, true, displayXid);
        bubbleView.setImageResource(R.drawable.icon_split_screen);
        setBubbleCount(ScreenHelper.getInstance().getScreenCount());
        fullScreen = true;
        onScreenChanged();
    }

    // 气泡相关
    protected void initBubble() {
        // Needs a subclass getView that returns an inflated view containing full_screen_imageView,
        // since the base getView returns null. setBubbleCount and both screen setters need this to
        // have run.
        bubbleView = (BubbleView) getView().findViewById(R.id.full_screen_imageView);
        bubbleView.setMinShowBubble(2);
        bubbleView.setImageResource(R.drawable.icon_full_screen);
        bubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleScreen();
            }
        });
    }

    public void setBubbleCount(int count) {
        bubbleView.setBubble(count);
    }

}
