/*
 * Builds a full-screen dialog that lists the app's required and optional permissions as images in
 * a sectioned RecyclerView, followed by a notice row. onCreate inflates the layout, reads both
 * permission lists from PermissionManager, adds one section per non-empty list (plus a description
 * row after the optional list and a notice row at the end), and then sizes the root layout. The
 * height helpers turn dp constants into pixels and cap the total against the screen height. They
 * read the permission lists, so they only work after onCreate has assigned them.
 */
package kr.co.sysavan.sspermission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({"ViewConstructor"})
public final class PermissionDialog extends Dialog {

    /**
     * 최대 높이는 화면 높이의 90%에서 위아래 여백을 뺀 값임
     */
    private static final float TOP_SPACING_DP = 68;
    private static final float BOTTOM_SPACING_DP = 70;
    // Heights in dp of the fixed parts of the list; getPermissionViewHeight converts each one to
    // pixels and adds them up.
    private static final float SECTION_HEADER_HEIGHT_DP = 32;
    // Counted only once, and only when there is at least one required permission.
    private static final float PERMISSION_TITLE_HEIGHT_DP = 97;
    private static final float ITEM_HEIGHT_DP = 46;

    // Fractions of screen height that getHeightScale returns for landscape and portrait rotations.
    private static final float LANDSCAPE_HEIGHT_SCALE = 0.6f;
    private static final float PORTRAIT_HEIGHT_SCALE = 0.65f;

    private Activity activity;
    private RelativeLayout rootLayout;
    private RecyclerView recyclerView;
    private ImageButton confirmButton;
    private SectionedAdapter adapter;
    // Attached to the confirm button in onCreate; nothing in this class dismisses the dialog
    // itself.
    private View.OnClickListener clickListener;

    // Null until onCreate fills them from PermissionManager.
    private List<String> requiredPermissions;
    private List<String> optionalPermissions;

    public PermissionDialog(Activity activity, View.OnClickListener clickListener) {
        // The translucent, no-title, full-screen theme makes the dialog window cover the whole
        // screen.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.clickListener = clickListener;
    }


    // Scales by the display density; for example, at density 2.0, 46 dp becomes 92 px.
    public final float getDpToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.activity.getResources().getDisplayMetrics());
    }

    // Rotations 0 and 180 count as portrait; 90 and 270 fall to the landscape scale.
    public final float getHeightScale() {
        switch (((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return PORTRAIT_HEIGHT_SCALE;
            default:
                return LANDSCAPE_HEIGHT_SCALE;
        }
    }

    // Adds the section heights and the top/bottom spacing, caps the sum at 90% of screen height,
    // then subtracts the spacing again. At density 1 with 2 required and 1 optional permission:
    // 32+92+97 = 221, plus 32+46 = 78, plus 68+70 = 138, giving 437. On a 1000 px screen the cap
    // is 900, so the result is 437−138 = 299. On a 400 px screen the cap is 360, so the result is
    // 360−138 = 222.
    public final float getPermissionViewHeight() {

        float baseFrameHeight;

        float screenHeight = this.getScreenHeight();
        float maxHeight = screenHeight * 0.9f;
        float topSpacingPixel = getDpToPixel(TOP_SPACING_DP);
        float bottomSpacingPixel = getDpToPixel(BOTTOM_SPACING_DP);

        baseFrameHeight = 0;

        int requiredSize = requiredPermissions.size();
        if (requiredSize > 0) {
            baseFrameHeight += getDpToPixel(SECTION_HEADER_HEIGHT_DP);
            baseFrameHeight += getDpToPixel(ITEM_HEIGHT_DP) * requiredPermissions.size();

            baseFrameHeight += getDpToPixel(PERMISSION_TITLE_HEIGHT_DP);
        }

        int optionalSize = optionalPermissions.size();
        if (optionalSize > 0) {
            baseFrameHeight += getDpToPixel(SECTION_HEADER_HEIGHT_DP);
            baseFrameHeight += getDpToPixel(ITEM_HEIGHT_DP) * optionalPermissions.size();
        }

        baseFrameHeight += topSpacingPixel;
        baseFrameHeight += bottomSpacingPixel;

        // When the content plus spacing would pass the cap, the height is the capped value minus
        // the spacing.
        if(baseFrameHeight > maxHeight){
            baseFrameHeight = maxHeight - topSpacingPixel - bottomSpacingPixel;
        }else {
            baseFrameHeight = baseFrameHeight - topSpacingPixel - bottomSpacingPixel;
        }

        return baseFrameHeight;
    }

    public final float getPermissionViewWidth() {
        float screenWidth = this.getScreenWidth();
        return screenWidth * 0.8f;
    }

    // Uses Display.getSize on API levels above 11 and the older getHeight call otherwise; returns
    // the default display height in pixels.
    public final float getScreenHeight() {
        Display display = ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int height;
        if (Build.VERSION.SDK_INT > 11) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight();
        }
        return height;
    }

    public final float getScreenWidth() {
        Display display = ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width;
        if (Build.VERSION.SDK_INT > 11) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }
        return width;
    }

    public final void initScreenSize() {

        Display display = ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width;
        int height;
        if (Build.VERSION.SDK_INT > 11) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
    }


    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the permisison_main, confirm and recyclerview ids cast below.
        this.setContentView(R.layout.sspermission_dialog);
        rootLayout = (RelativeLayout) findViewById(R.id.permisison_main);
        confirmButton = (ImageButton) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(clickListener);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        adapter = new SectionedAdapter();
        // These assignments must come before resizePermissionView, because the height calculation
        // reads both lists.
        requiredPermissions = PermissionManager.inst().getRequiredPermissions();
        optionalPermissions = PermissionManager.inst().getOptionalPermissions();
        if (requiredPermissions.size() > 0) {
            adapter.addSection(new PermissionSection(R.drawable.sspermission_required_title, requiredPermissions));
        }

        if (optionalPermissions.size() > 0) {
            adapter.addSection(new PermissionSection(R.drawable.sspermission_optional_title, optionalPermissions));
            // The description row is added only when optional permissions exist, right after their
            // list.
            adapter.addSection(new OptionDescriptionSection());
        }

        // The notice row is always added last, so even with no permissions the list has one row.
        adapter.addSection(new NoticeSection());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Runs last, once the lists and views are all in place.
        resizePermissionView();
    }





    // Holds the header image that shows a section's title drawable.
    final class TitleViewHolder extends RecyclerView.ViewHolder {
        private final ImageView titleImage;

        TitleViewHolder(View view) {
            super(view);
            this.titleImage = (ImageView) view.findViewById(R.id.ivTitle);
        }
    }

    final class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView itemImage;
        private final View itemView;

        ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.itemImage = (ImageView) itemView.findViewById(R.id.imgItem);
        }
    }

    // One titled block of permission rows; its header shows the given title drawable, and each row
    // shows a drawable looked up by name.
    final class PermissionSection extends Section {
        int headerResId;
        List<String> permissions;

        PermissionSection(int titleResId, List<String> permissions) {
            super(new SectionConfig.SectionConfigBuilder(R.layout.sspermission_item).headerResourceId(R.layout.sspermission_header).build());
            this.headerResId = titleResId;
            this.permissions = new ArrayList<>();
            // 권한 이름 + "_IMAGE" 문자열 리소스에 담긴 이미지 이름을 모음
            for (String permission : permissions) {
                int resId = PermissionDialog.this.activity.getResources().getIdentifier(permission + "_IMAGE", "string", PermissionDialog.this.activity.getPackageName());
                // An id of 0 means no string resource named permission + "_IMAGE" exists; that
                // permission is dropped, so the row count can be smaller than the list passed in.
                if (resId != 0) {
                    this.permissions.add(PermissionDialog.this.activity.getString(resId));
                }
            }
        }

        @Override
        public final int getContentItemsTotal() {
            return this.permissions.size();
        }

        @Override
        public final RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new TitleViewHolder(view);
        }

        @Override
        public final RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public final void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            ((TitleViewHolder) holder).titleImage.setImageResource(this.headerResId);
        }

        @Override
        public final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // The stored string is used as a drawable resource name in this app's package.
            int resId = PermissionDialog.this.activity.getResources().getIdentifier(this.permissions.get(position), "drawable", PermissionDialog.this.activity.getPackageName());
            itemViewHolder.itemImage.setImageResource(resId);
        }
    }

    // One fixed row taken from the option description layout, with nothing to bind.
    final class OptionDescriptionSection extends Section {
        OptionDescriptionSection() {
            super(new SectionConfig.SectionConfigBuilder(R.layout.sspermission_option_description).build());
        }

        @Override
        public final int getContentItemsTotal() {
            return 1;
        }

        @Override
        public final RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new NoticeViewHolder(view);
        }

        @Override
        public final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    final class OptionDescriptionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;

        private OptionDescriptionViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.ivOptionDesc);
        }
    }


    final class NoticeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;

        NoticeViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.ivNotice);
        }
    }

    // A single fixed row from the notice layout; the binder is empty because the layout is static.
    final class NoticeSection extends Section {
        NoticeSection() {
            super(new SectionConfig.SectionConfigBuilder(R.layout.sspermission_notice).build());
        }

        @Override
        public final int getContentItemsTotal() {
            return 1;
        }

        @Override
        public final RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new NoticeViewHolder(view);
        }

        @Override
        public final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    // Truncates the float height to whole pixels and keeps the width at MATCH_PARENT.
    public final void resizePermissionView() {

        int viewHeight = (int) (getPermissionViewHeight());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewHeight);
        rootLayout.setLayoutParams(layoutParams);
    }
}
