/*
 * Draws and positions a floating overlay panel that holds the Wi-Fi name, the PIN text, a radio
 * group for how the pin is shown, and a button that hides the panel and opens either the main page
 * or the devices page. The constructor adds the panel to the window manager hidden. The owner then
 * positions it with showAbove or showBeside, which set the window offsets, padding and arrow
 * direction before making it visible. onDraw paints a rounded bubble whose arrow points back at
 * the pin. Each visibility change adds or removes the panel's OsdHelper entry under a fixed key,
 * and release takes it off the window.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvivex.core.bus.Event;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.ChannelFeatures;
import com.renvivex.easiair.server.util.OsdHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.screensharepro.server.R;

public class PinSettingView extends BaseLinearView {

  /**
   * Arrow positions for the bubble. onDraw picks the drawing routine from arrowDirection, and any
   * unknown value falls back to the bottom-left shape.
   */
  public static final int ARROW_TOP_LEFT = 0;
  public static final int ARROW_TOP_RIGHT = 1;
  public static final int ARROW_BOTTOM_RIGHT = 2;
  public static final int ARROW_BOTTOM_LEFT = 3;

  /**
   * Key for this panel's no-touch entry in OsdHelper. It is derived from the class name, so
   * register and unregister always address the same entry.
   */
  private static final int REGISTRY_KEY = PinSettingView.class.getName().hashCode();

  private WindowManager windowManager;

  private WindowManager.LayoutParams layoutParams;
  private TextView wifiNameView;
  private TextView pinView;
  private TextView goToButton;
  private RadioGroup showModeGroup;
  /**
   * Reused by containsPoint so no Rect is allocated on every touch check. It is created on first
   * use.
   */
  private Rect screenRect = null;

  /**
   * Paint and path are shared across frames. onDraw resets both first, so nothing from the
   * previous arrow shape carries over.
   */
  private Paint paint;
  private Path path;

  /**
   * Set by showAbove or showBeside before the panel is shown. It stays 0 (top-left) until one of
   * them runs.
   */
  private int arrowDirection;
  /**
   * Gap in pixels between the pin and the panel. showAbove subtracts it and showBeside adds it.
   */
  private final int verticalOffset;
  /**
   * Chooses what the go-to button opens and its label. It starts from ChannelFeatures and can be
   * changed by setDevicesMode.
   */
  private boolean devicesMode;

  public PinSettingView(Context context) {
    this(context, null);
  }

  public PinSettingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // verticalOffset and devicesMode are read before init because init labels the button from
    // devicesMode. addToWindow runs after init so the inflated content exists to be measured.
    verticalOffset = getResources().getDimensionPixelOffset(R.dimen.pin_setting_view_offset);
    devicesMode = ChannelFeatures.isMasteringMode();
    paint = new Paint();
    path = new Path();
    init();
    addToWindow();
  }

  private void init() {
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    inflate(context, R.layout.layout_pin_setting, this);
    wifiNameView = (TextView) findViewById(R.id.tv_wifi_name);
    pinView = (TextView) findViewById(R.id.tv_pin);
    goToButton = (TextView) findViewById(R.id.tv_go_to);
    showModeGroup = (RadioGroup) findViewById(R.id.rg_pin_show_setting);
    goToButton.setText(devicesMode ? R.string.settings_view_devices : R.string.settings_view_main);
    goToButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The panel is hidden before navigating, which also drops its no-touch entry through the
        // setVisibility override.
        setVisibility(GONE);
        if (devicesMode) {
          openDevicesPage();
        } else {
          openMainPage();
        }
      }
    });
    // Linear layouts skip onDraw by default. Clearing this flag lets the bubble background be
    // painted.
    setWillNotDraw(false);
  }

  private void addToWindow() {
    // The params are created once and reused, so later showAbove and showBeside calls update the
    // same object.
    if (layoutParams == null) {
      layoutParams = new WindowManager.LayoutParams();
      layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
      layoutParams.format = PixelFormat.RGBA_8888;
      // Not focusable, so the overlay does not take key input from the window underneath.
      layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      // With top-left gravity, x and y are pixel offsets from the screen's top-left corner, which
      // the show methods rely on.
      layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
      layoutParams.x = 0;
      layoutParams.y = 0;
      layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
      layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
    windowManager.addView(this, layoutParams);
    // Measures with an unspecified size so getMeasuredHeight is ready for showAbove before the
    // panel has been laid out.
    measure(0, 0);
    // Starts hidden. This also runs the setVisibility override, which deletes any no-touch entry
    // under this key.
    setVisibility(View.GONE);
  }

  /**
   * Builds the panel's screen rectangle: the drawing rect supplies the size, then its origin is
   * moved to the on-screen location. For example, at location (600, 300) with size 400 x 200 and
   * no scroll, the rect becomes (600, 300, 1000, 500), and a touch at (700, 350) is inside.
   */
  private boolean containsPoint(int eventX, int eventY) {
    if (screenRect == null) {
      screenRect = new Rect();
    }
    getDrawingRect(screenRect);
    int[] locations = new int[2];
    getLocationOnScreen(locations);
    screenRect.left = locations[0];
    screenRect.top = locations[1];
    screenRect.right += locations[0];
    screenRect.bottom += locations[1];
    return screenRect.contains(eventX, eventY);
  }

  private void register() {
    // The registration is queued on the view's message queue rather than run at once, so it
    // happens after the current visibility or layout change has been handled.
    post(new Runnable() {
      @Override
      public void run() {
        OsdHelper.getInstance(context).addNoTouchArea(REGISTRY_KEY, PinSettingView.this);
      }
    });
  }

  private void unregister() {
    OsdHelper.getInstance(context).deleteNoTouchArea(REGISTRY_KEY);
  }

  private void openMainPage() {
    sendEvent(new Event(MainSession.ACTION_POPUP_MAIN_ACTIVITY));
    AnalyticsUtil.logEvent("server_pin_view_main");
  }

  private void openDevicesPage() {
    EasiAirService.startWithAction(context, EasiAirService.ACTION_SHOW_DEVICES);
    AnalyticsUtil.logEvent("server_pin_view_devices");
  }

  /**
   * Keeps OsdHelper in step with visibility: VISIBLE adds the no-touch area, and GONE or INVISIBLE
   * removes it.
   */
  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    if (visibility == VISIBLE) {
      register();
    } else {
      unregister();
    }
  }

  /**
   * Lets the pin trigger the same path as a button press, including hiding the panel and logging
   * the analytics event.
   */
  public void clickGoTo() {
    goToButton.performClick();
  }

  /**
   * Expects raw screen coordinates, since containsPoint compares them with on-screen bounds. It
   * does nothing while the panel is already GONE.
   */
  public void hideIfTouchedOutside(int eventX, int eventY) {
    if (this.getVisibility() != GONE && !containsPoint(eventX, eventY)) {
      this.setVisibility(View.GONE);
    }
  }

  /**
   * Places the panel above the pin, with its bottom verticalOffset pixels above y, using the
   * height measured in addToWindow. The 8 dp bottom padding leaves room for the downward arrow,
   * and shiftLeft decides whether the arrow is on the left or the right.
   */
  public void showAbove(boolean shiftLeft, int x, int y) {
    layoutParams.x = x;
    layoutParams.y = y - getMeasuredHeight() - verticalOffset;
    windowManager.updateViewLayout(this, layoutParams);
    setPadding(getPaddingLeft(), 0, getPaddingRight(), SystemUtil.dpToPx(8));
    if (shiftLeft) {
      arrowDirection = ARROW_BOTTOM_LEFT;
    } else {
      arrowDirection = ARROW_BOTTOM_RIGHT;
    }
    setVisibility(View.VISIBLE);
  }

  public void showBeside(boolean shiftLeft, int x, int y, int width, int height) {
    // When the panel is not shifted left, it moves so its right edge matches the pin's right edge.
    // For example, with x 900, pin width 100 and panel width 400, x becomes 600 and the panel ends
    // at 1000.
    if (!shiftLeft) {
      x -= getResources().getDimensionPixelOffset(R.dimen.pin_setting_view_width);
      x += width;
    }
    layoutParams.x = x;
    // Below the pin, the panel's top is the pin's bottom plus verticalOffset. The top padding
    // leaves room for the upward arrow.
    layoutParams.y = y + height + verticalOffset;
    windowManager.updateViewLayout(this, layoutParams);
    setPadding(getPaddingLeft(), SystemUtil.dpToPx(8), getPaddingRight(), 0);
    if (shiftLeft) {
      arrowDirection = ARROW_TOP_LEFT;
    } else {
      arrowDirection = ARROW_TOP_RIGHT;
    }
    setVisibility(View.VISIBLE);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    paint.reset();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(1.8F);
    paint.setColor(getResources().getColor(R.color.bg_pin));

    path.reset();
    // Arrow length and width are both twice the corner radius. With a radius of 10 px, the arrow
    // base spans 40 px and the arrow rises 20 px.
    int radius = SystemUtil.dpToPx(5);
    int arrowLength = radius * 2;
    int arrowWidth = radius * 2;
    int viewWidth = getWidth();
    // The width is 0 before the first layout, so the configured panel width is used instead to
    // keep the path sensible.
    if (viewWidth == 0) {
      viewWidth = getResources().getDimensionPixelOffset(R.dimen.pin_setting_view_width);
    }
    int viewHeight = getHeight();

    switch (arrowDirection) {
      case ARROW_TOP_LEFT:
        drawTopLeftBubble(canvas, radius, arrowLength, arrowWidth, viewWidth, viewHeight);
        break;
      case ARROW_TOP_RIGHT:
        drawTopRightBubble(canvas, radius, arrowLength, arrowWidth, viewWidth, viewHeight);
        break;
      case ARROW_BOTTOM_RIGHT:
        drawBottomRightBubble(canvas, radius, arrowLength, arrowWidth, viewWidth, viewHeight);
        break;
      case ARROW_BOTTOM_LEFT:
      default:
        drawBottomLeftBubble(canvas, radius, arrowLength, arrowWidth, viewWidth, viewHeight);
        break;
    }

    // Called after the bubble is drawn, so the panel's own content is painted over the background.
    super.onDraw(canvas);
  }

  /**
   * The body runs from y = arrowLength to viewHeight with rounded corners, and the arrow sits on
   * the top edge near the left. With radius 10 and arrow size 20, the arrow base runs from x 30 to
   * 70, its sides climb to (45, 5) and (55, 5), and a quadratic curve through (50, 0) rounds the
   * tip.
   */
  private void drawTopLeftBubble(Canvas canvas, int radius, int arrowLength, int arrowWidth, int viewWidth, int viewHeight) {
    path.moveTo(0, radius + arrowLength);
    path.quadTo(0, arrowLength, radius, arrowLength);
    path.lineTo(radius + arrowWidth, arrowLength);
    path.lineTo(radius + arrowWidth + arrowLength * 3 / 4, arrowLength / 4);
    path.quadTo(radius + arrowWidth + arrowLength, 0, radius + arrowWidth + arrowLength * 5 /
        4, arrowLength / 4);
    path.lineTo(radius + arrowWidth + arrowLength * 2, arrowLength);
    path.lineTo(viewWidth - radius, arrowLength);
    path.quadTo(viewWidth, arrowLength, viewWidth, arrowLength + radius);
    path.lineTo(viewWidth, viewHeight - radius);
    path.quadTo(viewWidth, viewHeight, viewWidth - radius, viewHeight);
    path.lineTo(radius, viewHeight);
    path.quadTo(0, viewHeight, 0, viewHeight - radius);
    path.lineTo(0, radius + arrowLength);
    path.close();
    canvas.drawPath(path, paint);
  }

  /**
   * Mirror of the top-left shape. The arrow base spans from viewWidth - radius - arrowWidth - 2 *
   * arrowLength to viewWidth - radius - arrowWidth and is traced left to right along the top edge.
   */
  private void drawTopRightBubble(Canvas canvas, int radius, int arrowLength, int arrowWidth, int viewWidth, int viewHeight) {
    path.moveTo(0, radius + arrowLength);
    path.quadTo(0, arrowLength, radius, arrowLength);
    path.lineTo(viewWidth - radius - arrowWidth - arrowLength * 2, arrowLength);
    path.lineTo(viewWidth - radius - arrowWidth - arrowLength * 5 /
        4, arrowLength / 4);
    path.quadTo(viewWidth - radius - arrowWidth - arrowLength, 0, viewWidth - radius - arrowWidth -
        arrowLength * 3 / 4, arrowLength / 4);
    path.lineTo(viewWidth - radius - arrowWidth, arrowLength);
    path.lineTo(viewWidth - radius, arrowLength);
    path.quadTo(viewWidth, arrowLength, viewWidth, arrowLength + radius);
    path.lineTo(viewWidth, viewHeight - radius);
    path.quadTo(viewWidth, viewHeight, viewWidth - radius, viewHeight);
    path.lineTo(radius, viewHeight);
    path.quadTo(0, viewHeight, 0, viewHeight - radius);
    path.lineTo(0, radius + arrowLength);
    path.close();
    canvas.drawPath(path, paint);
  }

  /**
   * The body runs from y 0 to viewHeight - arrowLength, and the arrow points down from the bottom
   * edge near the left. It uses the same x offsets as the top-left shape but is traced right to
   * left, because the outline runs clockwise.
   */
  private void drawBottomLeftBubble(Canvas canvas, int radius, int arrowLength, int arrowWidth, int viewWidth, int viewHeight) {
    path.moveTo(0, radius);
    path.quadTo(0, 0, radius, 0);
    path.lineTo(viewWidth - radius, 0);
    path.quadTo(viewWidth, 0, viewWidth, radius);
    path.lineTo(viewWidth, viewHeight - radius - arrowLength);
    path.quadTo(viewWidth, viewHeight - arrowLength, viewWidth - radius, viewHeight - arrowLength);
    path.lineTo(radius + arrowWidth + arrowLength * 2, viewHeight - arrowLength);
    path.lineTo(radius + arrowWidth + arrowLength * 5 / 4, viewHeight - arrowLength / 4);
    path.quadTo(radius + arrowWidth + arrowLength, viewHeight, radius + arrowWidth + arrowLength * 3
        / 4, viewHeight - arrowLength / 4);
    path.lineTo(radius + arrowWidth, viewHeight - arrowLength);
    path.lineTo(radius, viewHeight - arrowLength);
    path.quadTo(0, viewHeight - arrowLength, 0, viewHeight - radius - arrowLength);
    path.lineTo(0, radius);
    path.close();
    canvas.drawPath(path, paint);
  }

  /**
   * Bottom-edge arrow near the right, mirroring the bottom-left shape with x offsets measured back
   * from viewWidth.
   */
  private void drawBottomRightBubble(Canvas canvas, int radius, int arrowLength, int arrowWidth, int viewWidth, int viewHeight) {
    path.moveTo(0, radius);
    path.quadTo(0, 0, radius, 0);
    path.lineTo(viewWidth - radius, 0);
    path.quadTo(viewWidth, 0, viewWidth, radius);
    path.lineTo(viewWidth, viewHeight - radius - arrowLength);
    path.quadTo(viewWidth, viewHeight - arrowLength, viewWidth - radius, viewHeight - arrowLength);
    path.lineTo(viewWidth -  radius - arrowWidth, viewHeight - arrowLength);
    path.lineTo(viewWidth -  radius - arrowWidth - arrowLength * 3 / 4, viewHeight - arrowLength / 4);
    path.quadTo(viewWidth - radius - arrowWidth - arrowLength, viewHeight, viewWidth - radius - arrowWidth - arrowLength * 5 /
        4, viewHeight - arrowLength / 4);
    path.lineTo(viewWidth - radius - arrowWidth - arrowLength * 2, viewHeight - arrowLength);
    path.lineTo(radius, viewHeight - arrowLength);
    path.quadTo(0, viewHeight - arrowLength, 0, viewHeight - radius - arrowLength);
    path.lineTo(0, radius);
    path.close();
    canvas.drawPath(path, paint);
  }

  /**
   * Computes the right edge from the window x plus the configured width, not the measured width.
   * PinView uses it to align the pin with the panel. The result equals the configured width
   * exactly while x is still 0.
   */
  public int getRectRight() {
    return layoutParams.x + getResources().getDimensionPixelOffset(R.dimen.pin_setting_view_width);
  }

  public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
    showModeGroup.setOnCheckedChangeListener(listener);
  }

  /**
   * Updates the label at once, so the button text always matches what a click will open.
   */
  public void setDevicesMode(boolean devicesMode) {
    this.devicesMode = devicesMode;
    goToButton.setText(this.devicesMode ? R.string.settings_view_devices : R.string.settings_view_main);
  }

  public void setHighlighted(boolean highlighted) {
    if (highlighted) {
      pinView.setTextColor(getResources().getColor(R.color.rose_gold));
    } else {
      pinView.setTextColor(getResources().getColor(R.color.white));
    }
  }

  /**
   * 0 checks the code option, 1 checks the minimize option, and any other value clears the group.
   * RadioGroup calls its checked-change listener when the checked id changes, so this can reach
   * the listener PinView installs.
   */
  public void setShowMode(int pinShowStatus) {
    if (pinShowStatus == 0) {
      showModeGroup.check(R.id.rb_code);
    } else if (pinShowStatus == 1) {
      showModeGroup.check(R.id.rb_minimize);
    } else {
      showModeGroup.clearCheck();
    }
  }

  public void setPinCode(final String code) {
    pinView.setText(code);
  }

  /**
   * Puts back the Wi-Fi icon, which showNetworkState replaces with a warning icon.
   */
  public void setWifiName(final String wifiName) {
    wifiNameView.setText(wifiName);
    wifiNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_wifi_small, 0, 0, 0);
  }

  /**
   * State 1 shows the not-connected text, and every other value shows the port-mapping text. In
   * both cases the PIN is replaced by the placeholder string.
   */
  public void showNetworkState(int networkState) {
    String wifiName;
    if (networkState == 1) {
      wifiName = getStringRes(R.string.network_not_connected);
    } else {
      wifiName = getStringRes(R.string.network_not_portmap);
    }
    wifiNameView.setText(wifiName);
    wifiNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_warn, 0, 0, 0);
    setPinCode(getStringRes(R.string.main_pin_code_null));
  }

  /**
   * Removes the no-touch entry whenever the panel leaves the window, including through release.
   */
  @Override
  protected void onDetachedFromWindow() {
    unregister();
    super.onDetachedFromWindow();
  }

  /**
   * Removes the view from the window synchronously. addToWindow runs only from the constructor, so
   * a released panel is not added back.
   */
  public void release() {
    if (windowManager != null) {
      windowManager.removeViewImmediate(this);
    }
  }
}
