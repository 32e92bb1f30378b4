/*
 * Shows the state of satellite positioning: a legend at the top with fix status, coordinates and
 * per-system satellite counts; a child SkyView that plots each satellite on a polar sky chart by
 * azimuth and elevation; and per-satellite signal-to-noise bars with a colour scale at the bottom.
 * The inner GpsLocator registers a location listener and a GPS status listener. Status events feed
 * updateSatellites, which rebuilds the shared satellite list and the per-system PRN lists and then
 * requests a redraw. Location events store a copy of the fix. onDraw recomputes bottomMargin, and
 * SkyView reads it together with topMargin to fit its circle. Gaining window focus starts
 * listening, and losing focus or detaching stops it.
 */
package com.torrerio.mapping;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 卫星状态视图，该视图提供对定位卫星状态查看功能。
 * 该控件由顶部的定位状态与坐标信息、中间的天空视图和底部的信噪比柱状图组成。
 */
public class SatelliteView extends FrameLayout {

    /**
     * Every constructor ends in initView, so any way of inflating the view sets up density,
     * margins, the sky child and, outside the layout editor, a started locator.
     */
    public SatelliteView(Context context) {
        super(context);
        initView(context);
    }

    public SatelliteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SatelliteView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Last fix, written by the locator as a copy and set back to null when the provider reports
     * out of service; null makes the legend show the searching text and placeholder coordinates.
     */
    private Location location;
    /**
     * Display density, raised to at least 1 in initView; every dp size in this class is multiplied
     * by it.
     */
    private float density;
    private Context context;
    private int viewWidth;
    private int viewHeight;
    /**
     * Height reserved above the sky chart for the legend, 48dp; SkyView adds it to find the
     * chart's centre.
     */
    private float topMargin;
    /**
     * Starts at 72dp but is recomputed in each onDraw; the baseline, bar heights and SkyView's
     * radius all depend on it.
     */
    private float bottomMargin;
    /**
     * Stays null in the layout editor, where no locator is created.
     */
    private GpsLocator gpsLocator;

    /**
     * Rebuilt by updateSatellites from PRN ranges; their sizes are the legend counts, and a
     * satellite whose PRN is in no range is in satellites but in none of these.
     */
    private Vector<Integer> gpsPrns;
    private Vector<Integer> beidouPrns;
    private Vector<Integer> glonassPrns;

    /**
     * 设置视图的更新时间
     *
     * @param timeInMilliseconds 设置更新时间，单位为毫秒
     */
    public void setUpdateTime(int timeInMilliseconds) {
        // Zero and negative values return early, leaving the interval and the registered listeners
        // as they were.
        if (timeInMilliseconds <= 0) {
            return;
        }
        this.updateInterval = timeInMilliseconds;
        // The locator is stopped and started again, which removes and then re-adds both listeners.
        this.gpsLocator.setUpdateInterval(this.updateInterval);
        this.gpsLocator.stop();
        this.gpsLocator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Size is read on every draw because initView runs before layout, when width and height
        // are still zero.
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();

        // The area between the margins is kept no taller than the view is wide. Any surplus height
        // moves into bottomMargin, which SkyView also reads. With density 2 (margins 96 and 144)
        // on a 720x1600 view, divider is 1360, so bottomMargin becomes 1600-96-720 = 784. Each
        // draw starts again from 72dp, so a view that shrinks gets its margin back.
        float divider = this.viewHeight - 72 * this.density - this.topMargin;
        if(divider <= this.viewWidth) {
            this.bottomMargin = this.viewHeight - this.topMargin - divider;
        } else {
            this.bottomMargin = this.viewHeight - this.topMargin - this.viewWidth;
        }
        // Everything below reads the bottomMargin just computed; the SkyView child is drawn after
        // this method returns, over these layers, but it fills only its circle, so the legend and
        // bars stay visible.
        this.drawLegend(canvas);

        this.drawBaseline(canvas);
        
        // No locator runs in the layout editor, so 20 full-height sample bars labelled 0 to 19 are
        // drawn instead of real ones.
        if(isInEditMode()) {
            for(int i = 0 ; i < 20; i++) {
                this.drawEmptyBar(canvas, i);
            }
        } else {
            this.drawSatellites(canvas);
        }
        
        this.drawSnrBar(canvas);
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        // Losing focus clears only the per-system PRN lists and stops the locator; satellites
        // itself is kept, so the last bars and sky dots remain until the next status event.
        if(hasFocus) {
            this.gpsLocator.start();
        } else {
            this.reset();
        }
        super.dispatchWindowFocusChanged(hasFocus);       
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view that goes away without losing focus stops listening here; focus starts it again.
        this.reset();
        super.onDetachedFromWindow();
    }

    @Override
    protected void finalize() throws Throwable {
        // reset checks for a null locator, so this also holds for views built in the layout
        // editor.
        this.reset();
        super.finalize();
    }

    /**
     * 天空视图背景颜色
     */
    private int backgroundColor = 0xff666666;
    /**
     * GLONASS卫星背景色
     */
    private int glonassColor = 0xffc0c0c0;
    /**
     * BeiDou卫星背景色
     */
    private int beidouColor = 0xffffc000;
    /**
     * GPS卫星背景色
     */
    private int gpsColor = 0xffff0000;
    /**
     * 信噪比较低时的颜色
     */
    private int snrLowColor = 0xffc0c0c0;
    /**
     * Used for SNR 20 to 59, both for bars and for the middle section of the scale.
     */
    private int snrMidColor = 0xffff8000;
    /**
     * Used for SNR 60 and above, and for the status dot once a fix exists.
     */
    private int snrHighColor = 0xff009900;

    private void initView(Context context) {
        this.context = context;

        // Created before anything draws so that onDraw and SkyView can iterate an empty list
        // before the first status event.
        this.satellites = new ArrayList<GpsSatellite>();

        if(!isInEditMode()) {
            this.gpsLocator = new GpsLocator(context);
            this.gpsLocator.start();
        }
        this.viewWidth = this.getWidth();
        this.viewHeight = this.getHeight();
        this.density = this.context.getResources().getDisplayMetrics().density;
        // A density below 1, such as 0.75, is raised so sizes never fall below one pixel per dp.
        if(this.density < 1) {
            this.density = 1.0f;
        }
        this.topMargin = 48 * this.density;
        this.bottomMargin = 72 * this.density;

        this.setBackgroundColor(this.backgroundColor);

        // SkyView is created only after density is set, because its initStyle reads density for
        // the compass text size.
        this.skyView = new SkyView(context);
        this.addView(this.skyView);

        this.updateInterval = 10;
        
        this.gpsPrns = new Vector<Integer>();
        this.beidouPrns = new Vector<Integer>();
        this.glonassPrns = new Vector<Integer>();
    }

    /**
     * Legend counts drop to zero because the PRN lists are cleared, while satellites keeps its
     * entries; a null locator is skipped.
     */
    private void reset() {
        this.beidouPrns.clear();
        this.glonassPrns.clear();
        this.gpsPrns.clear();
        
        if(this.gpsLocator != null) {
            this.gpsLocator.stop();
        }
    }

    private void drawLegend(Canvas canvas) {

        // 画状态和坐标
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        int width = viewWidth;

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(0xffffffff);
        // Integer division of the width; the status text starts at mid-width and its dot sits 8dp
        // to the left, 5dp above the baseline, near the middle of the text height.
        float x = width / 2;
        float y = 18 * density;
        paint.setTextSize(12 * density);

        if(location == null) {
            this.drawSatelliteDot(canvas, x - 8 * density, y - 5 * density, 0xffffffff, null);
            canvas.drawText("定位中...", x, y, paint);
        } else {
            this.drawSatelliteDot(canvas, x - 8 * density, y - 5 * density, snrHighColor, null);
            canvas.drawText("已定位", x, y, paint);
        }

        // The 8dp text size doubles as lineGap, the spacing between legend rows.
        x = 8 * density;    
        y += 16 * density;
        float lineGap = 8 * density;
        paint.setTextSize(lineGap);

        paint.setColor(0xffdddddd);
        canvas.drawText("卫星数目: " + this.satellites.size(), x, y, paint);

        // 画部分图例
        y += density;
        // count is the row the next legend entry uses. If GLONASS is shown it takes row 1, so GPS
        // takes row 2 and BDS row 3; with no GLONASS, GPS takes row 1 and BDS row 2.
        int count = 1;
        int glonassSatCount = this.glonassPrns.size();
        boolean isInEditMode = isInEditMode();
        // In the layout editor all three rows are shown even with zero counts.
        if(glonassSatCount > 0 || isInEditMode) {
            this.drawSatelliteDot(canvas, x + 3 * density, y + 1 * lineGap - 3 * density, this.glonassColor, null);
            canvas.drawText("GLONASS: " + glonassSatCount, x + 3 * density + 6 * density, y + 1 * lineGap, paint);
            count = 2;
        }

        int gpsSatCount = this.gpsPrns.size();
        if(gpsSatCount > 0 || isInEditMode) {
            this.drawSatelliteDot(canvas, x + 3 * density, y + count * lineGap - 3 * density, this.gpsColor, null);
            canvas.drawText("GPS: " + gpsSatCount, x + 3 * density + 6 * density, y + count * lineGap, paint);
            count++;
        }

        int beidouSatCount = this.beidouPrns.size();
        if(beidouSatCount > 0 || isInEditMode) {
            this.drawSatelliteDot(canvas, x + 3 * density, y + count * lineGap - 3 * density, beidouColor, null);
            canvas.drawText("BDS: " + beidouSatCount, x + 3 * density + 6 * density, y + count * lineGap, paint);
        }

        // 画经纬度
        paint.setTextAlign(Paint.Align.RIGHT);
        if (location == null) 
        {
            canvas.drawText("坐标：--, --", width - x, y, paint);
        } else 
        {
            canvas.drawText("坐标：" + (float) location.getLongitude() + ", "
                    + (float) location.getLatitude(), width - x, y, paint);
        }
    }


    /**
     * Called from the status listener. A null iterable changes nothing; otherwise every list is
     * rebuilt from scratch, so satellites no longer reported disappear. For example, PRN 5 goes to
     * gpsPrns, 70 to glonassPrns, 120 to beidouPrns, and 40 or 150 only to satellites.
     */
    private void updateSatellites(Iterable<GpsSatellite> satellites) {
        if (satellites == null) {
            return;
        }
        
        this.beidouPrns.clear();
        this.glonassPrns.clear();
        this.gpsPrns.clear();
        
        this.satellites.clear();
        for (GpsSatellite satellite : satellites) {
            this.satellites.add(satellite);

            int prn = satellite.getPrn();
            if(prn >= 1 && prn <= 32) {// GPS卫星ID：0x01~0x20
                this.gpsPrns.add(prn);
            } else if(prn >= 65 && prn <= 96){ //GLONASS卫星ID：65~96
                this.glonassPrns.add(prn);
            } else if(prn >=97 && prn <=133) //北斗卫星ID为0x61~0x85
            {
                this.beidouPrns.add(prn);
            }
        }      
        this.invalidate(); // 重绘天空图
    }
  
    /**
     * Draws the SNR scale: a label, then a 10dp-tall strip from 40dp to 40dp short of the right
     * edge, split into tenths. The first 2 tenths use the low colour, the next 4 the mid colour
     * and the last 4 the high colour, matching the 20 and 60 thresholds in drawSatelliteBar. With
     * a width of 720 and density 2, the strip runs 80 to 640, with colour changes at 192 and 416.
     */
    private void drawSnrBar(Canvas canvas) {
        int count = 10;
        //文字
        float x = 10 * density;
        float y = viewHeight - 4 * density;
        float barBaseLine = y - 8*density;
        Paint paint = new Paint();
        paint.setColor(0xffffffff);     
        paint.setTextSize(10 * density);
        canvas.drawText("SNR:", x, barBaseLine, paint);
        
        // 2. 画Bar
        x = 40 * density; //开始绘制x坐标
        // y is reused here as the strip's width, not a vertical position.
        y = (float) this.viewWidth - 2 *x; //动态计算绘制的宽度
        float westStartX = x;
        float eastEndX = x + y;
        float height = 10 * density;
        float westEndX = x + y * 2 / count;
        float eastStartX = x + y * 6 / count;
        
        //西边
        Path path1 = new Path(); 
        path1.moveTo(westStartX, barBaseLine);
        path1.lineTo(westEndX, barBaseLine);
        path1.lineTo(westEndX, barBaseLine - height);
        path1.lineTo(westStartX, barBaseLine - height);
        path1.close();
        paint.setColor(snrLowColor);     
        canvas.drawPath(path1, paint);
        
        //中间
        path1.reset();
        path1.moveTo(westEndX, barBaseLine);
        path1.lineTo(westEndX, barBaseLine - height);
        path1.lineTo(eastStartX, barBaseLine- height);
        path1.lineTo(eastStartX, barBaseLine);
        path1.close();
        paint.setColor(snrMidColor); 
        canvas.drawPath(path1, paint);
        
        //东边
        path1.reset();
        path1.moveTo(eastStartX, barBaseLine - height);     
        path1.lineTo(eastStartX, barBaseLine);
        path1.lineTo(eastEndX, barBaseLine);
        path1.lineTo(eastEndX, barBaseLine -height);
        path1.close();
        paint.setColor(snrHighColor);
        canvas.drawPath(path1, paint);
        path1.reset();
      
        // y is reused again as the tick-label baseline, 8dp below the strip.
        y = barBaseLine + 8 * density;//绘制Y标尺y位置
        float charSpace = 2 * density;
        paint.setColor(0xffffffff);
        paint.setTextSize(8 * density);
        canvas.drawText("00", westStartX, y, paint);
        canvas.drawText("20", westEndX - charSpace, y, paint);
        canvas.drawText("60", eastStartX - charSpace, y, paint);
        // Right-aligned so that 99 ends exactly at the strip's end.
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("99", eastEndX, y, paint);
    }

    /**
     * A satellite's position in the list decides its bar slot, so slots follow the order in which
     * the provider reported the satellites.
     */
    private void drawSatellites(Canvas canvas) {
        int count = this.satellites.size();
        for (int i = 0; i < count; ++i) {
            this.drawSatelliteBar(canvas, i, this.satellites.get(i));
        }
    }

    /**
     * Draws one SNR bar in the alternating slot given by index. The space above the bottom 34dp
     * (barMax) is kept for the bar, and its full height is bottomMargin minus 6dp minus barMax.
     * With density 2 and bottomMargin 784, that is 784-12-68 = 704, so SNR 45 gives 45*704/100 =
     * 316 pixels in the mid colour.
     */
    private void drawSatelliteBar(Canvas canvas, int index, GpsSatellite satellite) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        Rect rect = new Rect();

        int barMax = (int) (12 * this.density + 22 * this.density); // 信号条最大长度
        int maxHeight = (int) this.bottomMargin - (int) (6 * this.density) - barMax; // 信号条最大高度
        int barWidth = (int) (10 * this.density); // 信号条宽度
        // The cast truncates, so an SNR of 37.8 is drawn and labelled as 37.
        int snr = (int) satellite.getSnr();
        int height = snr * maxHeight / 100; // 信号条高度
        
        // Caps bars for SNR values over 100 at the full height.
        if (height > maxHeight)
        {
        	height = maxHeight;
        }
        

        // A zero SNR still gets a 1dp stub, so the slot and its labels remain visible.
        if (snr == 0) {
            height = (int) this.density;
        }

        if(snr < 20) {
            paint.setColor(this.snrLowColor);
        } else if(snr < 60) {
            paint.setColor(this.snrMidColor);
        } else {
            paint.setColor(this.snrHighColor);
        }

        rect.bottom = viewHeight - barMax;
        if (index % 2 == 0) {
            rect.left = this.viewWidth / 2 - (index + 2) / 2 * (barWidth / 2 + barWidth)
                    + barWidth / 4;
        } else {
            rect.left = this.viewWidth / 2 + (index + 1) / 2 * (barWidth / 2 + barWidth) - barWidth
                    - barWidth / 2 + barWidth / 4;
        }
        // Slots past either edge are skipped entirely, with no bar and no labels.
        if (rect.left < 0) {
            return;
        }
        rect.right = rect.left + barWidth;
        rect.top = rect.bottom - height;
        if (rect.right > this.viewWidth) {
            return;
        }
        canvas.drawRect(rect, paint);
        // SNR is printed 2dp above the bar top and the PRN 8dp below the bar bottom.
        this.drawCenteredText(canvas, "" + snr, rect.left + barWidth / 2,
                rect.top - (2 * this.density));
        this.drawCenteredText(canvas, "" + satellite.getPrn(), rect.left + barWidth / 2,
                rect.bottom + (8 * this.density));
    }
    
    /**
     * Sample bar for the layout editor: slots run left to right from 8dp at the same 1.5-width
     * pitch, always green and at full height, labelled 99 above and the index below; its height
     * leaves a 10dp gap where real bars leave 6dp.
     */
    private void drawEmptyBar(Canvas canvas, int index) {
        Paint paint = new Paint();

        paint.setColor(this.snrHighColor);
        paint.setStyle(Paint.Style.FILL);

        Rect rect = new Rect();

        int barMax = (int) (12 * this.density + 22 * this.density); // 信号条最大长度
        int barWidth = (int) (10 * this.density); // 信号条宽度
        int width = barWidth + barWidth / 2; // 信号条间隙
        int startx = (int) (8 * this.density); // 信号条起始位置
        int maxHeight = (int) this.bottomMargin - (int) (10 * this.density) - barMax; // 信号条最大高度

        rect.bottom = viewHeight - barMax;
        rect.left = startx + width * index;
        rect.right = rect.left + barWidth;
        rect.top = rect.bottom - maxHeight;
        if (rect.right > this.viewWidth) {
            return;
        }
        
        canvas.drawRect(rect, paint);
        this.drawCenteredText(canvas, 99 + "", rect.left + barWidth / 2,
                rect.top - (2 * this.density));
        this.drawCenteredText(canvas, index + "", rect.left + barWidth / 2,
                rect.bottom + (8 * this.density));
    }

    /**
     * 在指定的位置画文字，文字水平居中
     *
     * @param canvas 绘图用Canvas
     * @param content 文字内容
     * @param x 文字的X坐标
     * @param y 文字基线的Y坐标
     */
    private void drawCenteredText(Canvas canvas, String content, float x, float y) {
        // Builds a new white 8dp paint on each call, so the caller's paint settings never affect
        // the label.
        Paint paint = new Paint();
        paint.setColor(0xffffffff);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(8 * this.density);
        canvas.drawText(content, x, y, paint);
    }

    /**
     * Dots have a 3dp radius; when prn is non-null it is centred 10dp below the dot's lower edge,
     * while legend dots pass null and get no label.
     */
    private void drawSatelliteDot(Canvas canvas, float x, float y, int color, String prn) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);

        float radius = 3 * this.density;
        canvas.drawCircle(x, y, radius, paint);

        if(prn != null) {
            this.drawCenteredText(canvas, prn, x, y + radius + 10 * this.density);
        }
    }

    /**
     * A 1dp line at the top of the bottom margin, the lower edge of the band that SkyView fits its
     * chart into.
     */
    private void drawBaseline(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(this.density);
        paint.setColor(0xff002060);
        canvas.drawLine(0, (float) viewHeight - this.bottomMargin, viewWidth, viewHeight
                - this.bottomMargin, paint);
    }

    /**
     * Both listeners are built once in the constructor and kept, so stop removes the same
     * instances that start added.
     */
    class GpsLocator {

        private LocationManager locationManager;
        private LocationListener locationListener;
        private GpsStatus.Listener statusListener;
        /**
         * Passed as the minimum time in milliseconds and the minimum distance in metres between
         * location updates.
         */
        private long minTime = 3000;
        private float minDistance = 10;

        /**
         * 设置位置感应器的更新时间（当前未使用）
         *
         * @param minTimeInMilliseconds 最小更新时间
         */
        public void setUpdateInterval(int minTimeInMilliseconds) {
        }

        /**
         * 启动位置感应器
         */
        public void start() {
            // Without a LocationManager the listeners are never created, and start and stop do
            // nothing.
            if (this.locationManager != null) {
                this.locationManager.addGpsStatusListener(this.statusListener);
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime,
                        minDistance, locationListener);
            }
        }

        /**
         * 停止位置感应器
         */
        public void stop() {
            if (this.locationManager != null) {
                this.locationManager
                        .removeGpsStatusListener(this.statusListener);
                this.locationManager.removeUpdates(locationListener);
            }
        }

        public GpsLocator(Context context) {
            this.initLocation(context);
        }

        private void initLocation(Context context) {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (this.locationManager == null) {
                return;
            }

            this.locationListener = new LocationListener() {

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    // Only OUT_OF_SERVICE clears the fix; other statuses keep the last location.
                    if (status == LocationProvider.OUT_OF_SERVICE) {
                        SatelliteView.this.location = null;
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onLocationChanged(Location location) {
                    // Nothing redraws here; the new coordinates appear on the next draw, such as
                    // the one a satellite status update requests.
                    SatelliteView.this.location = new Location(location);
                }
            };

            this.statusListener = new GpsStatus.Listener() {

                @Override
                public void onGpsStatusChanged(int event) {
                    // The status is fetched on every event, but only SATELLITE_STATUS events are
                    // acted on.
                    GpsStatus status = GpsLocator.this.locationManager.getGpsStatus(null);
                    switch (event) {
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            Iterable<GpsSatellite> satellites = status.getSatellites();
                            SatelliteView.this.updateSatellites(satellites);
                            break;
                    }
                }
            };
        }
    }

    /**
     * Polar sky chart drawn over the parent. It reads the outer view's density, margins and
     * satellite list, and recomputes its size on each draw.
     */
    class SkyView extends View {

        private int height;
        private int width;
        private float centerX;
        private float centerY;
        private float radius;

        private int circleColor;
        private int ringColor;
        private int strokeWidth;
        private int textColor;
        private float textSize;

        public SkyView(Context context) {
            super(context);
            this.initStyle(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Geometry is recomputed first because the view size and the parent's bottomMargin can
            // change between draws.
            this.updateGeometry();

            this.drawBackground(canvas);
            this.drawCompass(canvas);
            // The rings at one third and two thirds of the radius match the cosine mapping in
            // drawSatellite: elevations of about 70.5 and 48.2 degrees.
            this.drawRing(canvas, this.centerX, this.centerY, this.radius / 3, true);
            this.drawRing(canvas, this.centerX, this.centerY, this.radius / 3 * 2, true);
            this.drawRing(canvas, this.centerX, this.centerY, this.radius, false);
            
            int count = SatelliteView.this.satellites.size();
            for (int i = 0; i < count; ++i) {
                this.drawSatellite(canvas, SatelliteView.this.satellites.get(i));
            }
            // In the layout editor a sample dot labelled 11 is placed at the centre.
            if(this.isInEditMode()) {
                SatelliteView.this.drawSatelliteDot(canvas, this.centerX, this.centerY, this.ringColor, "11");
            }
        }

        private void initStyle(Context context) {
            // In raw pixels, not scaled by density.
            this.strokeWidth = 3;

            this.ringColor = 0xddc0c0c0;
            this.textColor = 0xffffffff;
            this.textSize = 14 * SatelliteView.this.density;

            this.circleColor = 0xff000041;

            // Fills the whole frame; updateGeometry subtracts both margins from that full height.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.setLayoutParams(params);
        }

        /**
         * The radius is half the smaller of the band height and the width, minus 16dp for the
         * direction letters. For a 720x1600 view at density 2 with margins 96 and 784, the band is
         * 720, the radius 328 and the centre (360, 456).
         */
        private void updateGeometry() {
            this.width = this.getWidth();
            this.height = this.getHeight();
            float divider = (float) this.height - bottomMargin - topMargin;
            if(divider <= this.width) {
                this.radius = divider / 2;// 天空图半径
            } else {
                this.radius = this.width / 2;// 天空图半径
            }
            this.radius -= 16 * SatelliteView.this.density; // 减去文字空间
            this.centerX = this.width / 2;
            this.centerY = divider / 2 + SatelliteView.this.topMargin;
        }

        private void drawBackground(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(this.circleColor);
            paint.setAntiAlias(true);
            canvas.drawCircle(this.centerX, this.centerY, this.radius, paint);
        }

        private void drawRing(Canvas canvas, float x, float y, float radius, boolean isDashLine) {
            Paint paint = new Paint();
            if (isDashLine) {
                float[] intervalArray = new float[] {
                    6, 6
                };
                // Dashes are 6 pixels on and 6 off, starting 4 pixels into the pattern.
                DashPathEffect effect = new DashPathEffect(intervalArray, 4);
                paint.setPathEffect(effect);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(this.strokeWidth);
            paint.setColor(this.ringColor);
            paint.setAntiAlias(true);
            canvas.drawCircle(x, y, radius, paint);
        }

        private void drawCompass(Canvas canvas) {
            float characterSize = this.textSize;

            float[] intervalArray = new float[] {
                    6, 6
            };
            DashPathEffect effect = new DashPathEffect(intervalArray, 4);

            Paint paint = new Paint();

            // 画直线
            float small = this.radius * 0.707f;
            float[] linePointArray = new float[] {
                    this.centerX, this.centerY, this.centerX - this.radius, this.centerY,
                    this.centerX, this.centerY, this.centerX + this.radius, this.centerY,
                    this.centerX, this.centerY, this.centerX - small, this.centerY - small,
                    this.centerX, this.centerY, this.centerX + small, this.centerY + small,
                    this.centerX, this.centerY, this.centerX, this.centerY - this.radius, 
                    this.centerX, this.centerY, this.centerX, this.centerY + this.radius,
                    this.centerX, this.centerY, this.centerX + small, this.centerY - small, 
                    this.centerX, this.centerY, this.centerX - small, this.centerY + small
            };

            // On API 11 and later, switches the whole SkyView to a software layer, passing this
            // paint for the layer.
            this.setLayerTypeIfSupported(paint);

            // 画东南西北
            paint.setColor(this.textColor);
            paint.setStrokeWidth(4 * SatelliteView.this.density);
            paint.setTextSize(this.textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);

            // The letter baseline is one text size below the top of the circle, so each letter
            // sits inside the rim.
            float textYOffset = this.centerY - this.radius + characterSize;

            canvas.drawText("N", this.centerX, textYOffset, paint);
            // Each letter is drawn at the top, with the canvas rotated about the centre and then
            // turned straight back; a rotation of -90 carries the top to the left for W, and +90
            // carries it to the right for E.
            canvas.rotate(180, this.centerX, this.centerY);
            canvas.drawText("S", this.centerX, textYOffset, paint);
            canvas.rotate(-180, this.centerX, this.centerY);

            canvas.rotate(-90, this.centerX, this.centerY); // 旋转画布，在对应方向绘制文字
            canvas.drawText("W", this.centerX, textYOffset, paint);
            canvas.rotate(90, this.centerX, this.centerY);

            canvas.rotate(90, this.centerX, this.centerY);
            canvas.drawText("E", this.centerX, textYOffset, paint);
            canvas.rotate(-90, this.centerX, this.centerY);

            Paint paint2 = new Paint();

            paint2.setColor(this.ringColor);
            paint2.setStrokeWidth(this.strokeWidth);
            paint2.setAntiAlias(true);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setPathEffect(effect);
            canvas.drawLines(linePointArray, 0, linePointArray.length, paint2);
        }

        @SuppressLint("NewApi")
        private void setLayerTypeIfSupported(Paint paint) {
            int api = Build.VERSION.SDK_INT;
            if (api >= Build.VERSION_CODES.HONEYCOMB) {
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            }
        }

        /**
         * Elevation maps to radius times cos(elevation): 0 degrees lands on the rim, 90 at the
         * centre, and 60 at half the radius. y is subtracted because screen y grows downward.
         */
        private void drawSatellite(Canvas c, GpsSatellite gpsSatellite) {
            Paint paint = new Paint();

            float elevation = gpsSatellite.getElevation(); // 仰角
            double hypotenuse = this.radius * Math.cos(Math.PI * elevation / 180); // 仰角投影到地平面后距中心的距离
            double radian = this.azimuthToRadians(gpsSatellite.getAzimuth()); // 计算方位角

            // 计算卫星的显示坐标，方位角已转换为以东为0度、逆时针增加的标准角度
            float x = (float) (this.centerX + hypotenuse * Math.cos(radian));
            float y = (float) (this.centerY - hypotenuse * Math.sin(radian));

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffc0c0c0);
            paint.setAntiAlias(true);
            // A PRN outside the three ranges keeps this default and is drawn in the GLONASS
            // colour.
            int color = SatelliteView.this.glonassColor;
            int id = gpsSatellite.getPrn();
            if(id >= 1 && id <= 32) {// GPS卫星ID：0x01~0x20
                color = SatelliteView.this.gpsColor;
            } else if(id >= 65 && id <= 96){ //GLONASS卫星ID：65~96
                color = SatelliteView.this.glonassColor;
            } else if(id >=97 && id <=133) //北斗卫星ID为0x61~0x85
            {
                color = SatelliteView.this.beidouColor;
            }

            SatelliteView.this.drawSatelliteDot(c, x, y, color, "" + id);
        }

        /**
         * 转换GPS方位角为标准角度
         * 
         * @param az 方位角
         * @return 标准角度的弧度值
         */
        private double azimuthToRadians(float az) {
            // 逆时针增加转动角度，东方向为0度
            float degree = (360 - az) + 90;

            // Results can pass 360 degrees. For example, azimuth 0 gives 450, which puts the dot
            // straight up at N, and azimuth 90 gives 360, which puts it to the right at E; sin and
            // cos need no wrapping.
            return (Math.PI * degree / 180);
        }
    }

    private SkyView skyView;
    /**
     * The latest reported satellites in report order, read both by this view's bars and by
     * SkyView's dots.
     */
    private ArrayList<GpsSatellite> satellites;
    /**
     * The last positive value accepted by setUpdateTime; it starts at 10.
     */
    private int updateInterval;
}
