/*
 * Custom view that draws a circular progress ring: a full background ring, an optional filled
 * centre, and an arc or pie slice whose sweep is proportional to progress over max. Colours, ring
 * width, max, style, start angle and centre colour come from RoundProgressBar XML attributes with
 * defaults, and setters can change them later. Only setProgress triggers a redraw. onMeasure
 * forces the view to be square, and onDraw derives the centre and radius from the width alone.
 */
package com.huawei.perrier.ota.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.util.Logger;

public class MyCircleView extends View {

    /**
     * 画笔对象
     */
    private Paint paint;

    /**
     * 圆环的颜色
     */
    private int circleColor;

    /**
     * 圆环进度的颜色
     */
    private int circleProgressColor;

    /**
     * 中间进度显示的数值的字体大小
     */
    private float textSize;

    /**
     * 圆环的宽度
     */
    private float roundWidth;

    /**
     * 最大进度数
     */
    private int max;

    /**
     * 当前进度
     */
    private int progress;

    /**
     * 圆心颜色
     */
    private int centerColor;

    /**
     * 进度条开始的位置
     */
    private int startAngle;

    /**
     * 是否显示中间的进度显示的数值
     */
    private boolean textIsDisplayable;

    /**
     * 进度的风格
     * 1为实心 0为空心
     */
    private int progressStyle;

    public MyCircleView(Context context) {
        this(context, null);
    }

    public MyCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        // Attributes are read by their RoundProgressBar styleable indexes. textSize is not read
        // here and stays 0 until setTextSize is called.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        //获取自定义属性和默认值
        try {
            // Each attribute falls back to its own default when absent: ring width 5 pixels, max
            // 100, and start angle -90, which is twelve o'clock because Canvas angles run
            // clockwise from three o'clock. Style defaults to 0 (ring), and centre colour defaults
            // to 0, which onDraw treats as no centre fill.
            circleColor = typedArray.getColor(R.styleable.RoundProgressBar_ringColor, context.getResources().getColor(R.color.progress_color));
            circleProgressColor = typedArray.getColor(R.styleable.RoundProgressBar_ringProgressColor, context.getResources().getColor(R.color.progress_per));
            roundWidth = typedArray.getDimension(R.styleable.RoundProgressBar_ringWidth, 5);
            max = typedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
            textIsDisplayable = typedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
            progressStyle = typedArray.getInt(R.styleable.RoundProgressBar_progressStyle, 0);
            startAngle = typedArray.getInt(R.styleable.RoundProgressBar_startAngle, -90);
            centerColor = typedArray.getColor(R.styleable.RoundProgressBar_centreColor, 0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycling in finally releases the TypedArray even if a read throws. The array must
            // not be used after this.
            typedArray.recycle();
        }
    }

    public int getCircleColor() {
        return circleColor;
    }

    public int getCircleProgressColor() {
        return circleProgressColor;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public float getTextSize() {
        return textSize;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /**
         * 画最外层的大圆环
         */
        int centre = getWidth() / 2; //获取圆心的x坐标
        // The stroke is centred on the path, so pulling the radius in by half the stroke keeps the
        // ring inside the view. For example, width 200 and roundWidth 10 give centre 100 and
        // radius 95, and the outer edge lands at 100 + 95 + 5 = 200.
        int radius = (int) (centre - roundWidth / 2); //圆环的半径
        paint.setColor(circleColor); //设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); //设置空心
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setAntiAlias(true);  //消除锯齿
        canvas.drawCircle(centre, centre, radius, paint); //画出圆环
        Logger.log("log", centre + "  " + radius + "   " + roundWidth);
        // 画圆心
        if (centerColor != 0) {
            paint.setAntiAlias(true);
            paint.setColor(centerColor);
            paint.setStyle(Paint.Style.FILL); // 设置实心
            canvas.drawCircle(centre, centre, radius, paint);
        }
        /**
         * 画圆弧 ，画圆环的进度
         */

        paint.setStrokeWidth(0); //设置画笔宽度
        paint.setStrokeWidth(roundWidth); //设置画笔宽度
        paint.setColor(circleProgressColor);  //设置进度的颜色
        //用于定义的圆弧的形状和大小的界限
        RectF oval = new RectF(centre - radius, centre - radius, centre
                + radius, centre + radius);

        switch (progressStyle) {
            case 0: {
                paint.setStyle(Paint.Style.STROKE);
                // The sweep uses integer arithmetic and is rounded down. For example, progress 33
                // of 100 gives 11880 / 100 = 118 degrees.
                canvas.drawArc(oval, startAngle, 360 * progress / max, false, paint);  //根据进度画圆弧
                break;
            }
            // Style 1 draws a filled wedge through the centre (useCenter true) and draws nothing
            // at zero progress. Any style other than 0 or 1 draws no progress at all.
            case 1: {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                if (progress != 0)
                    canvas.drawArc(oval, startAngle, 360 * progress / max, true, paint);  //根据进度画圆弧
                break;
            }
        }


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the measured height follows the width
        // and the view is square. onDraw depends on this, because it uses getWidth for both axes.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setCircleProgressColor(int circleProgressColor) {
        this.circleProgressColor = circleProgressColor;
    }

    /**
     * Zero is accepted and negatives throw. Changing max does not clamp the stored progress or
     * redraw the view.
     */
    public void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        } else {
            this.max = max;
        }
    }

    /**
     * Negative values throw, and values above max are clamped, so 150 with max 100 stores 100.
     * After clamping, progress never exceeds max, so the later check always passes. postInvalidate
     * lets this be called from a non-UI thread.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }

        if (progress > max) {
            progress = max;
        }

        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }

    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
