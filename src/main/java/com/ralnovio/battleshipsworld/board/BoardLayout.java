/*
 * Computes and applies pixel positions for a ten-column board screen. The constructor derives one
 * cell size from the available width, and two inner helpers share it. Markers places labels,
 * header strips and small images around the board. ShipViews sizes, places, rotates and animates
 * ship images on the grid. Apart from returning sizes, BoardLayout forwards every call to one of
 * the two. Both helpers read the outer scale and large fields, and ShipViews starts its grid below
 * a band whose height Markers reports, so markers must exist before shipViews.
 */
package com.ralnovio.battleshipsworld.board;

import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class BoardLayout {

	/**
	 * Passed to ViewLayoutHelper alongside unscaled sizes in Markers, and multiplied directly into
	 * pixel offsets such as margin * scale in ShipViews.
	 */
	private final float scale;

	private int cellSize = 0;
	private boolean large = false;

	private final Markers markers;
	private final ShipViews shipViews;

	public BoardLayout(int width, int height, float scale, boolean large) {

		this.scale = scale;

		// Integer division drops the remainder, so a width of 485 gives cells of 48 and a grid of
		// 480; the helpers are handed 10 * cellSize, not width.
		cellSize = width / 10;
		this.large = large;

		// large must already be assigned here, because the Markers constructor reads it to enlarge
		// cellHeight, labelWidth and gap; cellSize goes in as the index argument.
		markers = new Markers(10 * cellSize, height, cellSize);
		// Built second because its margin is the band height that markers report: 36 * 2 + 28 * 2
		// = 128 by default, 108 when large.
		shipViews = new ShipViews(10 * cellSize, height, cellSize,
				markers.getCellWidth());

	}

	public int getCellSize() {
		return cellSize;
	}

	public void placeShips(ArrayList<ImageView> shipImageList) {
		shipViews.placeShips(shipImageList);
	}

	public void layoutTopWideImage(ImageView topWideImage) {
		markers.layoutTopWideImage(topWideImage);

	}

	public void layoutLeftText(TextView txtLabelLeft) {
		markers.layoutLeftText(txtLabelLeft);
	}

	public void placeShip(ShipPlacement shipPlacement) {
		shipViews.placeShip(shipPlacement);
	}

	public void layoutLabelRow(ImageView[] blocks, boolean top) {
		markers.layoutLabelRow(blocks, top);
	}

	/**
	 * This is the height of the band above the grid, before it is multiplied by scale, and the
	 * same number ShipViews keeps as margin.
	 */
	public double getMarkersWidth() {
		return markers.getCellWidth();
	}

	/**
	 * Goes to Markers.layoutTopImage; layoutHeaderIcon below is the call that reaches
	 * Markers.layoutHeaderImage.
	 */
	public void layoutHeaderImage(ImageView headerImage) {
		markers.layoutTopImage(headerImage);
	}

	public void layoutHeaderText(TextView header32) {
		markers.layoutHeaderText(header32);
	}

	/**
	 * Returns the grid's bottom edge in pixels, margin * scale + 10 * cell, rather than a width.
	 */
	public double getShipViewsWidth() {
		return shipViews.getBottom();
	}

	public void layoutLeftImage(ImageView headerBullet30) {
		markers.layoutLeftImage(headerBullet30);
	}

	/**
	 * Forwards to layoutBottomTextOuter, the second text row, not to Markers.layoutSideText;
	 * layoutSideTextInner is the one that reaches it.
	 */
	public void layoutSideText(TextView shipViewBBlueRotateText) {
		markers.layoutBottomTextOuter(shipViewBBlueRotateText);
	}

	public void layoutCenterImage(ImageView headerImage) {
		markers.layoutCenterImage(headerImage);
	}

	public void layoutSideTextInner(TextView shipViewBTextOuter) {
		markers.layoutSideText(shipViewBTextOuter);
	}

	public void layoutSideImage(ImageView shipViewBHeaderImage) {
		markers.layoutSideImage(shipViewBHeaderImage);
	}

	public void layoutInnerText(TextView shipViewATextOuter) {
		markers.layoutInnerText(shipViewATextOuter);
	}

	public void layoutBottomImage(ImageView buttonShipImage) {
		markers.layoutBottomImage(buttonShipImage);
	}

	public void layoutBottomText(TextView shipViewBInnerImage) {
		markers.layoutBottomText(shipViewBInnerImage);
	}

	public void layoutInnerImage(ImageView shipViewBFooterImage) {
		markers.layoutInnerImage(shipViewBFooterImage);
	}

	public void layoutCenterText(TextView shipViewATextOuter2) {
		markers.layoutCenterText(shipViewATextOuter2);
	}

	public void layoutBottomInnerImage(ImageView shipViewAFooterImage) {
		markers.layoutBottomInnerImage(shipViewAFooterImage);
	}

	public void layoutRowText(TextView shipViewABlueRotateText) {
		markers.layoutRowText(shipViewABlueRotateText);
	}

	public void layoutShipViewImage(ImageView shipViewShipImage) {

		shipViews.layoutFooter(shipViewShipImage);

	}

	public void layoutShipViewWideImage(ImageView shipViewWideImage) {

		shipViews.layoutHeader(shipViewWideImage);

	}

	public void layoutShipViewBottom(ImageView shipViewBottomImage) {

		// Sizes the image through its RelativeLayout parameters instead of through
		// ViewLayoutHelper.
		shipViews.sizeLayout(shipViewBottomImage);

	}

	public void layoutHeaderIcon(ImageView headerGunIcon) {
		markers.layoutHeaderImage(headerGunIcon);
	}

	public void layoutShipViewLeft(ImageView shipViewLeftImage) {

		shipViews.layoutShipViewLeft(shipViewLeftImage);

	}

	public void layoutRowImage(ImageView shipViewBHeaderBullet31) {
		markers.layoutRowLabel(shipViewBHeaderBullet31);
	}

	/**
	 * Lays out label rows and header images in unscaled units. Every method reads cellHeight,
	 * labelWidth and gap, which the constructor enlarges for large layouts, and most choose
	 * between two vertical positions on large.
	 */
	public class Markers {

		private final int index;
		/**
		 * Always 0, so every + origin term leaves a position unchanged.
		 */
		private final int origin;
		private final int width;
		private final int height;
		private final double halfWidth;
		private final double halfHeight;
		private int labelWidth = 28;
		private int cellHeight = 36;
		private int gap = 52;
		/**
		 * Left edge of the right-hand header area, set once by the constructor.
		 */
		private int startX = 0;
		/**
		 * Large variant: width startX and one cellHeight tall, at the top-left corner.
		 */
		private void layoutRowLabelA(ImageView rowLabelView) {
	        ViewLayoutHelper.setScaledLayoutBounds(rowLabelView, 0, 0, startX,
	                cellHeight, scale);
	    }

	    /**
	     * Default variant is twice as tall, cellHeight * 2 + origin.
	     */
	    private void layoutRowLabelB(ImageView rowLabelView) {
	        ViewLayoutHelper.setScaledLayoutBounds(rowLabelView, 0, 0, startX,
	                (cellHeight * 2) + origin, scale);
	    }


	    public Markers(int width, int height, int index) {
			this.origin = 0;
			this.index = index;
			this.width = width;
			this.height = height;

			halfWidth = (width * 0.45);
			halfHeight = (height * 0.16);

			// Large sizes: cellHeight 36 becomes 54, labelWidth is then half of that (27, one less
			// than the default 28), and gap 52 becomes 78.
			if (large) {
				cellHeight = (int) (cellHeight * 1.5);
				labelWidth = cellHeight / 2;
				gap = (int) (gap * 1.5);
			}

 			// width is divided by scale to match the unscaled constants; width 480 at scale 1.5
 			// gives 320 - 3 * 52 = 164, leaving three gap-wide columns up to the right edge.
 			startX = (int) ((width / scale) - (gap * 3));

		}

		public int getCellWidth() {
			// The large band drops the two label widths: 108 against the default 128.
			return large ? cellHeight * 2 : (cellHeight * 2) + (labelWidth * 2);
		}

		public void layoutRowLabel(ImageView rowLabelView) {
			if(large) layoutRowLabelA(rowLabelView); else
				layoutRowLabelB(rowLabelView);

		}

		public void layoutLabelRow(ImageView[] blocks, boolean top) {

			// A bottom row sits one labelWidth below a top row.
			int y = top ? 0 : labelWidth;
			int offset = 0;

			// Blocks are squares of labelWidth - 10, inset by 5 and advancing labelWidth each;
			// with the default 28 each block is 18 wide and the next starts 28 further right.
			for (ImageView imageView : blocks) {
				// Large rows start from half of startX, default rows from half the full unscaled
				// width, each shifted left by one labelWidth.
				if (large) {
					ViewLayoutHelper.setScaledLayoutBounds(imageView, startX
							/ 2 - labelWidth + 5 + offset, cellHeight + y + 5,
							labelWidth - 10, labelWidth - 10, scale);
				} else {

					ViewLayoutHelper.setScaledLayoutBounds(imageView,
							width / scale / 2 - labelWidth + 5 + offset,
							cellHeight * 2 + y + 5, labelWidth - 10,
							labelWidth - 10, scale);

				}
				offset += labelWidth;
			}
		}

		public void layoutTopWideImage(ImageView topWideImage) {

			ViewLayoutHelper
					.setScaledLayoutBounds(topWideImage, startX + gap, 0,
							gap * 2, cellHeight, scale);

		}

		public void layoutTopImage(ImageView topImage) {

			ViewLayoutHelper.setScaledLayoutBounds(topImage, startX, 0, gap,
					cellHeight, scale);

		}

		public void layoutHeaderImage(ImageView headerImage) {

			// Sits 125 + labelWidth below the grid bottom and is pulled back to fit: bottom 672
			// with labelWidth 28 gives 825, which on an 800-high screen becomes 772. These values
			// go to setRelativeViewBounds without scale.
			int headerY = (int) (shipViews.getBottom() + (50 * 2.5) + labelWidth);

			if (headerY > height) {
				headerY = height - labelWidth;
			}

			ViewLayoutHelper.setRelativeViewBounds(headerImage, 0, headerY,
					width, labelWidth);

		}

		public void layoutHeaderText(TextView headerText) {

			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(headerText, labelWidth,
						cellHeight, startX - labelWidth, cellHeight / 2, scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(headerText, labelWidth,
						cellHeight * 2 + origin, width - labelWidth,
						labelWidth, scale);

		}

		public void layoutRowText(TextView textView) {

			// Computes the same bounds as layoutHeaderImage, including the clamp to height -
			// labelWidth.
			int y = (int) (shipViews.getBottom() + (50 * 2.5) + labelWidth);

			if (y > height) {
				y = height - labelWidth;
			}

			ViewLayoutHelper.setRelativeViewBounds(textView, 0, y, width,
					labelWidth);
		}

		public void layoutSideImage(ImageView imageView) {

			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(imageView, 0,
						cellHeight, startX, cellHeight / 2, scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(imageView, 0, cellHeight
						* 2 + origin, width, labelWidth, scale);

		}

		public void layoutSideText(TextView textView) {

			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(textView, 0, cellHeight,
						startX - (labelWidth / 2), cellHeight / 2, scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(textView, 0,
						cellHeight * 2, width - (labelWidth / 2), labelWidth,
						scale);

		}

		/**
		 * Inset by 3 on each side inside the first label cell.
		 */
		public void layoutInnerImage(ImageView imageView) {

			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(imageView, 3,
						cellHeight + 3, labelWidth - 6, (cellHeight / 2) - 6,
						scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(imageView, 3,
						(cellHeight * 2) + 3, labelWidth - 6, labelWidth - 6,
						scale);

		}

		/**
		 * Inset by 2, so this text box is one unit larger on every side than the inner image.
		 */
		public void layoutInnerText(TextView textView) {

			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(textView, 2,
						cellHeight + 2, labelWidth - 4, (cellHeight / 2) - 4,
						scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(textView, 2,
						(cellHeight * 2) + origin + 2, labelWidth - 4,
						labelWidth - 4, scale);

		}

		public void layoutBottomImage(ImageView imageView) {

			// The default branch spans shipViews.getWidth(), the grid width of 10 * cellSize; the
			// large branch spans startX.
			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(imageView, 0,
						cellHeight + labelWidth, startX, cellHeight / 2, scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(imageView, 0,
						cellHeight * 2 + origin + labelWidth, shipViews
								.getWidth(), labelWidth, scale);

		}

		/**
		 * Second row, one labelWidth below layoutSideText, starting after the label cell.
		 */
		public void layoutBottomTextOuter(TextView textView) {

			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(textView, labelWidth,
						cellHeight + labelWidth, startX - labelWidth,
						cellHeight / 2, scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(textView, labelWidth,
						cellHeight * 2 + origin + labelWidth, shipViews
								.getWidth()
								- labelWidth, labelWidth, scale);

		}

		public void layoutBottomInnerImage(ImageView imageView) {

			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(imageView, 3,
						3 + cellHeight + labelWidth, labelWidth - 6,
						(cellHeight / 2) - 6, scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(imageView, 3,
						(cellHeight * 2) + labelWidth + 3, labelWidth - 6,
						labelWidth - 6, scale);

		}

		public void layoutBottomText(TextView textView) {

			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(textView, 0,
						cellHeight + labelWidth, startX - (labelWidth / 2),
						cellHeight / 2, scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(textView, 0,
						cellHeight * 2 + origin + labelWidth, shipViews
								.getWidth()
								- (labelWidth / 2), labelWidth, scale);

		}

		public void layoutCenterImage(ImageView imageView) {

			// Directly under the top strip at y cellHeight, with the same x and size as
			// layoutTopWideImage.
			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(imageView, startX
						+ gap, cellHeight, gap * 2, cellHeight, scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(imageView, startX
						+ gap, origin + cellHeight, gap * 2, cellHeight, scale);
		}

		public void layoutCenterText(TextView textView) {

			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(textView, 3, cellHeight
						+ labelWidth + 3, labelWidth - 6, (cellHeight / 2) - 6,
						scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(textView, 3, origin
						+ cellHeight * 2 + labelWidth + 3, labelWidth - 6,
						labelWidth - 6, scale);

		}

		public void layoutLeftText(TextView textView) {

			// x is startX plus two and a half gaps: 156 - 26 gives startX + 130 by default, 195
			// when large; the square is 21 by default, 30 when large.
			if (large)
				ViewLayoutHelper.setScaledLayoutBounds(textView, startX + gap
						* 3 - gap / 2, cellHeight,
						(cellHeight / 2) + 3, (cellHeight / 2) + 3, scale);
			else
				ViewLayoutHelper.setScaledLayoutBounds(textView, startX + gap
						* 3 - gap / 2, origin + cellHeight,
						(cellHeight / 2) + 3, (cellHeight / 2) + 3, scale);

		}

		public void layoutLeftImage(ImageView imageView) {

			// Same column and width as layoutTopImage, one cellHeight lower.
			ViewLayoutHelper.setScaledLayoutBounds(imageView, startX, origin
					+ cellHeight, gap, cellHeight, scale);

		}

	}

	/**
	 * Positions ship images on the grid in pixels: cell is the pixel cell size, origin the grid
	 * width, and margin the band height, multiplied by scale to find the grid's top edge.
	 */
	public class ShipViews {

		private final int margin;
		private final int origin;
		private final int rows;
		private final int cell;

		public ShipViews(int width, int height, int index, int markerWidth) {

			this.cell = index;
			this.origin = width;
			this.rows = height;
			this.margin = markerWidth;

		}

		public void animateMove(ImageView shipImage, int index) {

			TranslateAnimation translation;

			int diff = (int) (50 - (cell / scale)) / 2;

			int yIndex = ShipBoard.rowOf(index);
			int xIndex = ShipBoard.columnOf(index);

			// x stays at the target column while y moves from getBottom() / scale to row * cell.
			translation = new TranslateAnimation(xIndex * cell, xIndex * cell,
					(float) (this.getBottom() / scale), yIndex * (cell));
			translation.setDuration(1500);
			// With fillAfter false the view is drawn at its laid-out position again once the 1500
			// ms animation ends.
			translation.setFillAfter(false);

			shipImage.startAnimation(translation);
		}

		public void placeShip(ShipPlacement placement) {

			int index = placement.getIndex();

			int row = ShipBoard.rowOf(index);
			int column = ShipBoard.columnOf(index);

			int width = cell;
			int height = cell;

			// Only the dimension along the orientation grows; the other stays one cell.
			switch (placement.getOrientation()) {

			case HORIZONTAL:

				// Lengths in cells: carrier 5, battleship 4, destroyer and submarine 3, patrol
				// boat 2; a ship not listed keeps one cell.
				switch (placement.getShip()) {

				case AIRCRAFT_CARRIER:
					width = cell * 5;
					break;
				case BATTLESHIP:
					width = cell * 4;
					break;
				case DESTROYER:
					width = cell * 3;
					break;
				case PATROL_BOAT:
					width = cell * 2;
					break;
				case SUBMARINE:
					width = cell * 3;
					break;
				}
				break;

			case VERTICAL:

				switch (placement.getShip()) {

				case AIRCRAFT_CARRIER:
					height = cell * 5;
					break;
				case BATTLESHIP:
					height = cell * 4;
					break;
				case DESTROYER:
					height = cell * 3;
					break;
				case PATROL_BOAT:
					height = cell * 2;
					break;
				case SUBMARINE:
					height = cell * 3;
					break;
				}
				break;

			}

			ImageView shipImage = placement.getImage();

			shipImage.setDrawingCacheEnabled(true);
			// Measures with unspecified specs and lays out at the intrinsic size before building
			// the drawing cache; the cache is switched off again at the end of the method.
			shipImage.measure(View.MeasureSpec.makeMeasureSpec(0, 0),
					View.MeasureSpec.makeMeasureSpec(0, 0));
			shipImage.layout(0, 0, shipImage.getMeasuredWidth(),
					shipImage.getMeasuredHeight());

			shipImage.buildDrawingCache(true);

			shipImage.setVisibility(View.VISIBLE);

			// Example: cell 48, scale 1.5, margin 128, row 2, column 3 give x 144 and y 192 + 96 =
			// 288; a vertical battleship there is 48 by 192.
			ViewLayoutHelper.setLayoutBounds(shipImage, column * cell, margin
					* scale + row * cell, width, height);

			switch (placement.getOrientation()) {

			case HORIZONTAL:
				UiUtils.setViewRotation(shipImage, 0f);
				break;
			case VERTICAL:
				// Vertical ships are turned 270 degrees; horizontal ones are set back to 0, which
				// clears a rotation left on a reused view.
				UiUtils.setViewRotation(shipImage, 270f);
				break;
			}
			shipImage.setDrawingCacheEnabled(false);
		}

		public void layoutFooter(ImageView shipViewShipImage) {

			double factor = large ? 1.5 : 1;

			// A strip 25 tall, 37.5 when large, ending at the grid bottom; getBottom() is divided
			// by scale because the helper applies scale again.
			ViewLayoutHelper.setScaledLayoutBounds(shipViewShipImage, 0,
					(getBottom() / scale) - (25 * factor), shipViews
							.getWidth(), 25 * factor, scale);

		}

		public void layoutHeader(ImageView shipViewWideImage) {

			double factor = large ? 1.5 : 1;

			// Starts where the grid ends and is 125 tall, 187.5 when large.
			ViewLayoutHelper.setScaledLayoutBounds(shipViewWideImage, 0,
					getBottom() / scale, shipViews.getWidth(), 125 * factor,
					scale);

		}


        public void layoutShipViewLeft(ImageView shipViewLeftImage) {
            // Covers the whole 10 by 10 grid in pixels, starting at margin * scale.
            ViewLayoutHelper.setLayoutBounds(shipViewLeftImage, 0, margin * scale,
                    cell * 10, cell * 10);

        }



		public void sizeLayout(ImageView shipViewBottomImage) {

			// The image is 53 by 94 units, 125 by 222 when large, multiplied by scale below.
			int offsetx = 53;
			int offsety = 94;

			if (large) {
				offsetx = 125;
				offsety = 222;
			}

			// Centres the image over the first column: scale 1.5 and cell 48 give 79.5 - 48, cast
			// to 31 and halved to 15, so x is -15.
			int x = -((int) ((offsetx * scale) - cell) / 2);

			// The cast needs RelativeLayout parameters on the view; any other type throws
			// ClassCastException.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shipViewBottomImage
					.getLayoutParams();
			params.leftMargin = x;
			// Overlaps the grid bottom by 15 * scale: 672 - 22.5 truncates to 649.
			params.topMargin = (int) ((getBottom()) - 15 * scale);

			params.width = (int) (offsetx * scale);
			params.height = (int) (offsety * scale);

			shipViewBottomImage.setLayoutParams(params);
			shipViewBottomImage.requestLayout();

		}

		public double getWidth() {
			return origin;
		}

		/**
		 * Pixel y of the grid's bottom edge; the footer, the header and Markers' lower rows are
		 * placed from it.
		 */
		public double getBottom() {
			return this.margin * scale + (cell * 10);
		}

		public void placeShips(ArrayList<ImageView> shipImageList) {
			for (Iterator<ImageView> iterator = shipImageList.iterator(); iterator
					.hasNext();) {

				ImageView shipImage = iterator.next();

				// Null entries are skipped.
				if (shipImage == null)
					continue;

				// Each image's tag must hold an Integer board index; a missing tag throws
				// NullPointerException on unboxing.
				int i = ((Integer) shipImage.getTag());

				// An index at or past the list size ends the whole loop, so later images stay
				// where they were.
				if (i >= shipImageList.size())
					break;

				shipImage.setDrawingCacheEnabled(true);
				shipImage.measure(View.MeasureSpec.makeMeasureSpec(0, 0),
						View.MeasureSpec.makeMeasureSpec(0, 0));
				shipImage.layout(0, 0, shipImage.getMeasuredWidth(),
						shipImage.getMeasuredHeight());

				shipImage.buildDrawingCache(true);

				int y = ShipBoard.rowOf(i);
				int x = ShipBoard.columnOf(i);

				// Placed when either coordinate is non-negative; here each image fills a single
				// cell.
				if (y > -1 || x > -1)
					ViewLayoutHelper.setLayoutBounds(shipImage, (x * cell),
							margin * scale + y * cell, cell, cell);

				shipImage.setDrawingCacheEnabled(false);

			}
		}

	}

}
