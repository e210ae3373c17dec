/*
 * Renders race, lap, rally, stage and regularity-rally timings as bitmap bars, one bitmap per
 * call. Each draw method makes a bitmap as wide as the display minus the horizontal activity
 * margin on both sides and 13 dp high. It then walks the entity's segments left to right, giving
 * each a width proportional to its share of a total time and outlining it in white. A running x
 * position carries the end of one segment to the start of the next; penalties and early or late
 * differences are inserted as filled blocks on the same scale. No state is kept between calls.
 */
package com.fenriro.b55.ui.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.RaceLap;
import com.fenriro.b55.entities.RaceSplit;
import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.entities.RallySplit;
import com.fenriro.b55.entities.RallyStage;
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.RegRallyChild;
import com.fenriro.b55.utils.Utils;

public class RacingChart {

    /**
     * Border stroke width in pixels; each bar's usable length is the bitmap width minus this, so
     * the outlines of the first and last segments stay inside the bitmap.
     */
    private final static int STROKE_WIDTH = 2;
    /**
     * Starting x and vertical inset of the outlines, half the stroke width, so the white border is
     * not cut off at the bitmap edges.
     */
    private final static int OFFSET_FOR_BORDER = 1;

    /**
     * Each chart gets its own new white outline paint.
     */
    private static Paint getBorderPaint() {
        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(RacingChart.STROKE_WIDTH);
        border.setColor(Color.WHITE);
        return border;
    }


    public static Bitmap drawRaceChart(Context context, Race race) {
        int width = getWidthSize(context);
        int height = Utils.convertDpToPx(context, 13);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint border = RacingChart.getBorderPaint();

        int currentPosition = OFFSET_FOR_BORDER;

        // Pixel length that a 100% share maps to: a 1000 px bitmap gives 998, so a 30 s lap in a
        // 120 s race gets 0.25 × 998 = 249.5 px.
        int size = (width - STROKE_WIDTH);
        Paint filler = new Paint();
        filler.setStyle(Paint.Style.FILL);
        filler.setColor(ContextCompat.getColor(context, R.color.main_color));

        long totalTime = race.getTotalTime();

        for (int i = 0; i < race.getLaps().size(); i++) {
            RaceLap lap = race.getLaps().get(i);

            // With a zero total, a positive lap time divides to Infinity, which is replaced below
            // by a full-length share.
            double percent = lap.getTotalTime() / (double) totalTime;

            if (Double.isInfinite(percent)) {
                percent = 1;
            }

            percent = percent * size;
            double nextX = currentPosition + percent;

            // Only the best lap gets the main-color fill; the fill spans the full height while the
            // outline is inset by one pixel.
            if (lap.isBestLap()) {
                canvas.drawRect(currentPosition, 0, (float) nextX, height, filler);
            }
            canvas.drawRect(currentPosition, OFFSET_FOR_BORDER, (float) nextX, height - OFFSET_FOR_BORDER, border);
            // Truncation to int drops up to a pixel per segment, so 1 + 249.5 leaves the next lap
            // starting at 250 and the bar can end a few pixels short of the right edge.
            currentPosition = (int) nextX;
        }

        return bitmap;
    }


    public static Bitmap drawLapChart(Context context, RaceLap lap) {
        int width = getWidthSize(context);
        int height = Utils.convertDpToPx(context, 13);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint border = RacingChart.getBorderPaint();

        int currentPosition = OFFSET_FOR_BORDER;

        int size = (width - STROKE_WIDTH);

        long totalTime = lap.getTotalTime();

        // Splits are scaled against the lap's total time and drawn as outlines only, with no fill.
        for (int i = 0; i < lap.getSplits().size(); i++) {
            RaceSplit split = lap.getSplits().get(i);

            double percent = split.getSegmentTime() / (double) totalTime;

            percent = percent * size;
            double nextX = currentPosition + percent;

            canvas.drawRect(currentPosition, OFFSET_FOR_BORDER, (float) nextX, height - OFFSET_FOR_BORDER,
                    border);
            currentPosition = (int) nextX;
        }

        return bitmap;
    }

    public static Bitmap drawRallyChart(Context context, Rally rally) {
        int width = getWidthSize(context);
        int height = Utils.convertDpToPx(context, 13);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint border = RacingChart.getBorderPaint();

        Paint filler = new Paint();
        filler.setStyle(Paint.Style.FILL);
        filler.setColor(ContextCompat.getColor(context, R.color.penalty_color));

        int currentPosition = OFFSET_FOR_BORDER;

        int size = (width - STROKE_WIDTH);

        long totalTime = rally.getTotalTime();

        for (int i = 0; i < rally.getStages().size(); i++) {
            RallyStage stage = rally.getStages().get(i);

            double percent = stage.getTotalTime() / (double) totalTime;

            // A zero rally total gives NaN for a zero stage time and Infinity otherwise; both
            // become a full-length share.
            if (Double.isNaN(percent) || Double.isInfinite(percent)) {
                percent = 1;
            }

            percent = percent * size;
            double nextX = currentPosition + percent;

            canvas.drawRect(currentPosition, OFFSET_FOR_BORDER, (float) nextX, height - OFFSET_FOR_BORDER,
                    border);

            currentPosition = (int) nextX;


            // A stage penalty is drawn right after its stage as a penalty-colored block on the
            // same scale, and the running x moves past it.
            if (stage.getPenalty() != 0) {
                percent = stage.getPenalty() / (double) totalTime;
                percent = percent * size;
                nextX = currentPosition + percent;

                canvas.drawRect(currentPosition, 0, (float) nextX, height, filler);
                canvas.drawRect(currentPosition, OFFSET_FOR_BORDER, (float) nextX,
                        height - OFFSET_FOR_BORDER, border);

                currentPosition = (int) nextX;
            }
        }

        // The rally-wide penalty goes after the last stage; endX is not carried further because
        // nothing is drawn after it.
        if (rally.getPenalty() != 0) {
            double percent = rally.getPenalty() / (double) totalTime;
            percent = percent * size;
            float endX = (float) (currentPosition + percent);

            canvas.drawRect(currentPosition, 0, endX, height, filler);
            canvas.drawRect(currentPosition, OFFSET_FOR_BORDER, endX,
                    height - OFFSET_FOR_BORDER, border);
        }

        return bitmap;
    }


    public static Bitmap drawStageChart(Context context, RallyStage stage) {
        int width = getWidthSize(context);
        int height = Utils.convertDpToPx(context, 13);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint border = RacingChart.getBorderPaint();

        Paint penaltyPaint = new Paint();
        penaltyPaint.setStyle(Paint.Style.FILL);
        penaltyPaint.setColor(ContextCompat.getColor(context, R.color.penalty_color));

        int currentPosition = OFFSET_FOR_BORDER;
        int size = (width - STROKE_WIDTH);

        // Splits and penalty share one scale that includes the penalty, so a 10 s penalty on a 90
        // s stage takes 10 / 100 of the length.
        long totalTimePenalty = stage.getTotalTime() + stage.getPenalty();

        for (int i = 0; i < stage.getSplits().size(); i++) {
            RallySplit split = stage.getSplits().get(i);
            double percent = split.getSegmentTime() / (double) totalTimePenalty;
            // Only NaN, from a zero split in a zero total, is replaced here.
            if (Double.isNaN(percent)) {
                percent = 1; // Round to 1 to avoid errors
            }
            percent = percent * size;
            double nextX = currentPosition + percent;

            canvas.drawRect(currentPosition, OFFSET_FOR_BORDER, (float) nextX,
                    height - OFFSET_FOR_BORDER, border);
            currentPosition = (int) nextX;
        }

        if (stage.getPenalty() != 0) {
            double percent = stage.getPenalty() / (double) totalTimePenalty;
            percent = percent * size;
            float endX = (float) (currentPosition + percent);

            canvas.drawRect(currentPosition, 0, endX, height, penaltyPaint);
            canvas.drawRect(currentPosition, OFFSET_FOR_BORDER, endX,
                    height - OFFSET_FOR_BORDER, border);
        }

        return bitmap;
    }


    public static Bitmap drawRegRallyChart(Context context, RegRally rally) {
        int width = getWidthSize(context);
        int height = Utils.convertDpToPx(context, 13);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint border = RacingChart.getBorderPaint();

        Paint earlyPaint = new Paint();
        earlyPaint.setStyle(Paint.Style.FILL);
        earlyPaint.setColor(ContextCompat.getColor(context, R.color.early_color));

        Paint latePaint = new Paint();
        latePaint.setStyle(Paint.Style.FILL);
        latePaint.setColor(ContextCompat.getColor(context, R.color.late_color));


        int currentPosition = OFFSET_FOR_BORDER;
        int size = (width - STROKE_WIDTH);

        // The scale covers the measured time plus the cumulated absolute differences, so timed
        // segments and difference blocks fit within one length.
        long totalTime = rally.getTotalMeasuredTime() + rally.getTotalAbsoluteDifferenceSplitTimeCumulated();

        for (int i=0; i<rally.getChilds().size(); i++) {
            RegRallyChild child = rally.getChilds().get(i);

            // Drawing stops at the first child that is not achieved, which leaves the rest of the
            // bitmap transparent.
            if(!child.isAchieved()){
                break;
            }

            long timeToDraw = child.getMeasuredTime();
            // In split mode a child's segment is its measured time minus the previous child's, so
            // 300 s after 180 s draws 120 s.
            if(rally.isSplit() && i>0){
                timeToDraw -= rally.getChilds().get(i-1).getMeasuredTime();
            }
            double percent = timeToDraw / (double) totalTime;
            if (Double.isInfinite(percent) || Double.isNaN(percent)) {
                percent = 1; // Round to 1 to avoid errors
            }
            percent = percent * size;
            double nextX = currentPosition + percent;

            canvas.drawRect(currentPosition, OFFSET_FOR_BORDER, (float) nextX,
                    height - OFFSET_FOR_BORDER, border);
            currentPosition = (int) nextX;

            if (child.getAbsoluteDifference() != 0) {
                percent = child.getAbsoluteDifference() / (double) totalTime;
                percent = percent * size;
                nextX = currentPosition + percent;

                // A positive difference uses the early color and any other nonzero difference the
                // late color; the block's width comes from the absolute difference.
                canvas.drawRect(currentPosition, 0, (float) nextX, height, child.getDifference() > 0 ? earlyPaint : latePaint);
                canvas.drawRect(currentPosition, OFFSET_FOR_BORDER, (float) nextX,
                        height - OFFSET_FOR_BORDER, border);
                currentPosition = (int) nextX;
            }
        }


        return bitmap;
    }


    /**
     * Reads the full display width and subtracts the horizontal margin on both sides: a 1080 px
     * display with a 48 px margin gives 984 px.
     */
    private static int getWidthSize(Context context) {
        Point point = new Point();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(point);
        return point.x - context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)*2;
    }
}
