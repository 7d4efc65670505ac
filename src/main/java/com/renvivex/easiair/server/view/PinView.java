/*
 * Shows a draggable floating pin overlay with either the PIN code or a minimized marker, and owns
 * the PinSettingView panel it opens. A drag moves the window once it passes the touch slop. On
 * release the pin snaps to the top or a side edge and records its screen quadrant. A
 * GestureDetector turns single taps into toggling the panel and double taps into the panel's go-to
 * action. The show status (code, minimized or hidden) is loaded from SharedPrefs at start, changed
 * through the panel's radio group, then saved and sent as an event.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvivex.core.bus.Event;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.ChannelFeatures;
import com.renvivex.easiair.server.util.OsdHelper;
import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

public class PinView extends BaseLinearView implements View.OnTouchListener {

  /**
   * Default show status when nothing is saved. 0 shows the code, 1 shows the minimized view, and
   * any other value hides the pin.
   */
  private static final int STATUS_CODE_SHOW = 0;

  private static final int REGISTRY_KEY = PinView.class.getName().hashCode();

  private WindowManager windowManager;
  private WindowManager.LayoutParams layoutParams;
  private TextView pinCodeView;
  private View minimizeView;
  private PinSettingView settingView;

  private int touchSlop;
  private float downRawX, downRawY;
  private GestureDetector gestureDetector;

  /**
   * Largest allowed window y: the screen height minus the restricted-area height. snapToEdge
   * clamps to it.
   */
  private final int maxY;
  private int pinShowStatus;
  /**
   * 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left, set by updateQuadrant after each
   * snap. It starts at 1, matching the initial position four-fifths across the top.
   */
  private int quadrant = 1;
  private Drawable topBackground, middleBackground, leftBackground, rightBackground;

  public PinView(final Context context) {
    super(context);
    maxY = SystemUtil.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.restricted_area_height);
    init();
  }

  private void init() {
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    inflate(context, R.layout.layout_pin, this);
    pinCodeView = (TextView) findViewById(R.id.pin_code_textView);
    minimizeView = findViewById(R.id.pin_minimize_view);
    setOnTouchListener(this);

    topBackground = context.getResources().getDrawable(R.drawable.bg_pin_top);
    leftBackground = context.getResources().getDrawable(R.drawable.bg_pin_left);
    rightBackground = context.getResources().getDrawable(R.drawable.bg_pin_right);
    middleBackground = context.getResources().getDrawable(R.drawable.bg_pin_middle);
    pinCodeView.setBackground(topBackground);

    // The panel must exist before the next calls, since the radio listener, showNetworkState,
    // setHighlighted and addToWindow all reach it.
    settingView = new PinSettingView(context);
    setupRadioListener();

    gestureDetector = new GestureDetector(context, new PinGestureListener());

    // Starts in the not-connected state until a real PIN is set.
    showNetworkState(1);
    setHighlighted(ChannelFeatures.isAdvancedPinMode());

    addToWindow();
  }

  /**
   * Drag deltas are measured from the last anchor point, not from the original down position.
   * Every event also goes to the gesture detector, so tap detection runs alongside dragging.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int eventX = (int) event.getRawX();
    int eventY = (int) event.getRawY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        break;
      case MotionEvent.ACTION_MOVE:
        int deltaX = (int) (eventX - downRawX);
        int deltaY = (int) (eventY - downRawY);
        dragBy(eventX, eventY, deltaX, deltaY);
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        snapToEdge();
        break;
      // Other actions, such as ACTION_OUTSIDE delivered because of FLAG_WATCH_OUTSIDE_TOUCH, only
      // check whether the panel should close.
      default:
        hideSettingIfOutside(eventX, eventY);
        break;
    }

    gestureDetector.onTouchEvent(event);
    return false;
  }

  /**
   * The window moves only once either axis exceeds the slop, and then the anchor resets. With a
   * slop of 8 and a down at x 100, a move to 105 does nothing, while a move to 110 shifts the
   * window by 10 and makes 110 the new anchor.
   */
  private void dragBy(int eventX, int eventY, int deltaX, int deltaY) {
    if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
      layoutParams.x += deltaX;
      layoutParams.y += deltaY;
      downRawX = eventX;
      downRawY = eventY;
      windowManager.updateViewLayout(this, layoutParams);
      pinCodeView.setBackground(middleBackground);
      hideSettingIfOutside(eventX, eventY);
    }
  }

  /**
   * Compares the distance to the top with the distance to the nearer side. On the right half, if y
   * is no more than the gap to the right edge, the pin goes to y 0; otherwise it docks right. For
   * example, with screen width 1080, pin width 100 and x 900, the gap is 80: y 50 goes to the top,
   * and y 200 moves x to 980. On the left half the gap is x itself.
   */
  private void snapToEdge() {
    Drawable menuBackground = topBackground;
    String eventLabel = "top";
    if (layoutParams.x >= SystemUtil.getScreenWidth() / 2) {
      if (layoutParams.y <= SystemUtil.getScreenWidth() - layoutParams.x - getWidth()) {
        layoutParams.y = 0;
      } else {
        eventLabel = "right";
        layoutParams.x = SystemUtil.getScreenWidth() - getWidth();
        menuBackground = rightBackground;
      }
    } else if (layoutParams.x < SystemUtil.getScreenWidth() / 2) {
      if (layoutParams.y <= layoutParams.x) {
        layoutParams.y = 0;
      } else {
        eventLabel = "left";
        layoutParams.x = 0;
        menuBackground = leftBackground;
      }
    }
    // Clamped after snapping, so a side-docked pin stays out of the restricted area at the bottom.
    if (layoutParams.y > maxY) {
      layoutParams.y = maxY;
    }
    windowManager.updateViewLayout(this, layoutParams);
    pinCodeView.setBackground(menuBackground);

    // The quadrant is refreshed only after the final position is applied, because showSettingPanel
    // and alignToSettings read it.
    updateQuadrant();
    register();
    AnalyticsUtil.logEventLabelValue("server_pin_stay", "pin_stay_location",
        eventLabel);
  }

  private void addToWindow() {
    layoutParams = new WindowManager.LayoutParams();
    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
    layoutParams.format = PixelFormat.RGBA_8888;
    // Watching outside touches lets taps elsewhere on screen reach onTouch, so the panel can be
    // closed.
    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
    layoutParams.x = SystemUtil.getScreenWidth() * 4 / 5;
    layoutParams.y = 0;
    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    windowManager.addView(this, layoutParams);

    // Runs after addView because showing a view can call updateViewLayout, which needs the pin
    // attached.
    loadPinShowStatus();
  }

  private void loadPinShowStatus() {
    pinShowStatus = SharedPrefs.getInt("pin_show_status", STATUS_CODE_SHOW);
    applyPinShowStatus();
  }

  /**
   * Applies the status without saving or reporting it, and syncs the panel's radio buttons to
   * match.
   */
  private void applyPinShowStatus() {
    Logger.d(tag, "formatPinShowStatus pinShowStatus:" + pinShowStatus);
    switch (pinShowStatus) {
      case 0:
        showCodeView();
        break;
      case 1:
        showMinimizedView();
        break;
      default:
        setVisibility(GONE);
        break;
    }
    settingView.setShowMode(pinShowStatus);
  }

  private void showCodeView() {
    setVisibility(VISIBLE);
    pinCodeView.setVisibility(VISIBLE);
    minimizeView.setVisibility(GONE);
    alignToSettings(getResources().getDimensionPixelOffset(R.dimen.pin_code_view_show_width));
  }

  private void showMinimizedView() {
    setVisibility(VISIBLE);
    pinCodeView.setVisibility(GONE);
    minimizeView.setVisibility(VISIBLE);
    alignToSettings(getResources().getDimensionPixelOffset(R.dimen.pin_code_view_minimize_width));
  }

  /**
   * Keeps the pin's right edge on the panel's right edge while the pin is in the right half, since
   * the code and minimized views differ in width. With the panel ending at 1000, a 100-wide code
   * view sits at x 900 and a 40-wide minimized view at x 960. This is skipped while the panel's x
   * is 0, as before it has been positioned.
   */
  private void alignToSettings(int viewWidth) {
    int settingsRight = settingView.getRectRight();
    if ((quadrant == 1 || quadrant == 2) && settingsRight !=
        getResources().getDimensionPixelOffset(R.dimen.pin_setting_view_width)) {
      layoutParams.x = settingsRight - viewWidth;
      windowManager.updateViewLayout(this, layoutParams);
    }
  }

  public void setDevicesMode(boolean devicesMode) {
    settingView.setDevicesMode(devicesMode);
  }

  public void setHighlighted(boolean highlighted) {
    settingView.setHighlighted(highlighted);
    if (highlighted) {
      pinCodeView.setTextColor(getResources().getColor(R.color.rose_gold));
    } else {
      pinCodeView.setTextColor(getResources().getColor(R.color.white));
    }
  }

  /**
   * Reapplies only when the value changes. Unlike the radio-group path, it does not save the
   * status or send an event.
   */
  public void setPinShowStatus(int pinShowStatus) {
    Logger.d(tag, " onPinShowStatusChanged, mLastPinShowStatus:" + this.pinShowStatus + ", pinShowStatus:" +
        pinShowStatus);
    if (this.pinShowStatus != pinShowStatus) {
      this.pinShowStatus = pinShowStatus;
      applyPinShowStatus();
    }
  }

  public void setPinCode(final String code) {
    pinCodeView.setText(code);
    settingView.setPinCode(code);
  }

  /**
   * Both the pin and the panel show the placeholder until setPinCode is called again.
   */
  public void showNetworkState(int networkState) {
    pinCodeView.setText(getStringRes(R.string.main_pin_code_null));
    settingView.showNetworkState(networkState);
  }

  public void setWifiName(final String wifiName) {
    settingView.setWifiName(wifiName);
  }

  /**
   * Uses the window's top-left corner, not its center. A corner exactly on a center line counts as
   * left or top.
   */
  private void updateQuadrant() {
    int centerX = SystemUtil.getScreenWidth() / 2;
    int centerY = SystemUtil.getScreenHeight() / 2;
    if (layoutParams.x <= centerX) {
      if (layoutParams.y <= centerY) {
        quadrant = 0;
      } else {
        quadrant = 3;
      }
    } else {
      if (layoutParams.y <= centerY) {
        quadrant = 1;
      } else {
        quadrant = 2;
      }
    }
  }

  /**
   * Quadrants 0 and 1 open the panel below the pin, and 2 and 3 open it above. The boolean picks
   * the arrow side and, below the pin, whether the panel aligns right. Nothing opens while the pin
   * is hidden.
   */
  private void showSettingPanel() {
    if (getVisibility() != GONE) {
      switch (quadrant) {
        case 0:
          settingView.showBeside(true, layoutParams.x, layoutParams.y, getWidth(), getHeight());
          break;
        case 1:
          settingView.showBeside(false, layoutParams.x, layoutParams.y, getWidth(), getHeight());
          break;
        case 2:
          settingView.showAbove(false, layoutParams.x, layoutParams.y);
          break;
        case 3:
        default:
          settingView.showAbove(true, layoutParams.x, layoutParams.y);
      }
    }
  }

  private void hideSettingIfOutside(int eventX, int eventY) {
    settingView.hideIfTouchedOutside(eventX, eventY);
  }

  private class PinGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // Delegates to the panel's button, so a double tap hides the panel and opens the same page a
      // click would.
      settingView.clickGoTo();
      AnalyticsUtil.logEvent("server_pin_double_click");
      return super.onDoubleTap(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      if (settingView.getVisibility() != View.VISIBLE) {
        showSettingPanel();
      } else {
        settingView.setVisibility(View.GONE);
      }
      AnalyticsUtil.logEvent("server_pin_single_click");
      return super.onSingleTapConfirmed(e);
    }
  }

  private void setupRadioListener() {
    settingView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final RadioGroup group, @IdRes final int checkedId) {
        // Maps the checked button back to a status. A cleared group reports no checked button,
        // which falls through to 2 and hides the pin.
        int status;
        if (checkedId == R.id.rb_code) {
          Logger.d(tag, "onCheckedChanged checkedId is R.id.rb_code");
          status = 0;
        } else if (checkedId == R.id.rb_minimize) {
          Logger.d(tag, "onCheckedChanged checkedId is R.id.rb_minimize");
          status = 1;
        } else {
          Logger.d(tag, "onCheckedChanged checkedId is unknown");
          status = 2;
        }
        settingView.setVisibility(GONE);
        Logger.d(tag, " onCheckedChanged, mLastPinShowStatus:" + pinShowStatus + ", pinShowStatus:" + status);
        // Skipped when the status already matches, which is the case when applyPinShowStatus
        // itself set the radio button, so syncing does not save or report again.
        if (pinShowStatus != status) {
          pinShowStatus = status;
          changePinShowStatus();
        }
      }
    });
  }

  /**
   * Unlike applyPinShowStatus, this path saves the new status and sends it on the bus, so it runs
   * only for changes made in the panel.
   */
  private void changePinShowStatus() {
    Logger.d(tag, "changePinCodeStatus mLastPinShowStatus:" + pinShowStatus);
    switch (pinShowStatus) {
      case 0:
        showCodeView();
        AnalyticsUtil.logEventLabelValue("server_pin_status",
            "pin_show_status",
            "show");
        break;
      case 1:
        showMinimizedView();
        AnalyticsUtil.logEventLabelValue("server_pin_status",
            "pin_show_status",
            "minimize");
        break;
      default:
        setVisibility(GONE);
        break;
    }

    SharedPrefs.putValue("pin_show_status", pinShowStatus);
    sendEvent(new Event(MainSession.ACTION_PIN_SHOW_STATUS_CHANGED), pinShowStatus);
  }

  private void register() {
    // Queued like the panel's registration, but under this view's own key.
    post(new Runnable() {
      @Override
      public void run() {
        OsdHelper.getInstance(context).addNoTouchArea(REGISTRY_KEY, PinView.this);
      }
    });
  }

  private void unregister() {
    OsdHelper.getInstance(context).deleteNoTouchArea(REGISTRY_KEY);
  }

  /**
   * Restores the no-touch entry when the pin is reattached while visible.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (getVisibility() == VISIBLE) {
      register();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    unregister();
    super.onDetachedFromWindow();
  }

  /**
   * Releases the panel first, then removes the pin window synchronously. settingView is null
   * afterward.
   */
  public void destroy() {
    if (settingView != null) {
      settingView.release();
      settingView = null;
    }
    if (windowManager != null) {
      windowManager.removeViewImmediate(this);
    }
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    if (visibility == VISIBLE) {
      register();
    } else {
      // Any non-visible state also hides the panel, so it never stays open without the pin.
      settingView.setVisibility(View.GONE);
      unregister();
    }
  }
}
