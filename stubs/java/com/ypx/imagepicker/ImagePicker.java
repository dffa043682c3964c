/*
 * Stand-in for the image picker library (com.ypx.imagepicker), which no registry serves: a plain
 * pick through Android's own picker (ACTION_GET_CONTENT), each chosen image handed back as an
 * ImageItem holding its uri. The library's own grid, camera and video options have no place there.
 */
package com.ypx.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.bean.MimeType;
import com.ypx.imagepicker.data.OnImagePickCompleteListener;
import com.ypx.imagepicker.presenter.IPickerPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ImagePicker {
    private ImagePicker() {
    }

    public static Builder withCrop(IPickerPresenter presenter) {
        return new Builder(presenter);
    }

    public static final class Builder {
        private final IPickerPresenter presenter;
        private final List<MimeType> mimeTypes = new ArrayList<>();
        private final List<MimeType> filtered = new ArrayList<>();
        private int maxCount = 1;

        Builder(IPickerPresenter presenter) {
            this.presenter = presenter;
        }

        public Builder setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public Builder mimeTypes(MimeType... types) {
            mimeTypes.addAll(Arrays.asList(types));
            return this;
        }

        public Builder filterMimeTypes(MimeType... types) {
            filtered.addAll(Arrays.asList(types));
            return this;
        }

        public Builder showCamera(boolean show) {
            return this;
        }

        public Builder setColumnCount(int count) {
            return this;
        }

        public Builder setFirstImageItem(ImageItem item) {
            return this;
        }

        public Builder setVideoSinglePick(boolean single) {
            return this;
        }

        public Builder setMaxVideoDuration(long duration) {
            return this;
        }

        public void pick(FragmentActivity activity, OnImagePickCompleteListener listener) {
            List<String> types = new ArrayList<>();
            for (MimeType type : mimeTypes) {
                if (!filtered.contains(type)) {
                    types.add(type.getMimeType());
                }
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(types.size() == 1 ? types.get(0) : "image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
            if (types.size() > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            }
            PickFragment fragment = new PickFragment();
            fragment.intent = intent;
            fragment.builder = this;
            fragment.listener = listener;
            activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNowAllowingStateLoss();
        }
    }

    /** Holds one pick and removes itself once it is answered. */
    public static class PickFragment extends Fragment {
        Intent intent;
        Builder builder;
        OnImagePickCompleteListener listener;
        private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onResult);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (intent == null) {
                remove();
                return;
            }
            try {
                launcher.launch(intent);
            } catch (ActivityNotFoundException e) {
                builder.presenter.tip(requireContext(), "没有可以选择图片的应用");
                remove();
            }
        }

        private void remove() {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        private void onResult(ActivityResult result) {
            remove();
            Intent data = result.getData();
            if (result.getResultCode() != Activity.RESULT_OK || data == null) {
                return;
            }
            ArrayList<ImageItem> items = new ArrayList<>();
            ClipData clip = data.getClipData();
            int count = clip != null ? clip.getItemCount() : data.getData() != null ? 1 : 0;
            // Android's picker puts no limit on how many images are chosen, so this stub drops any
            // past maxCount once they are returned; the library's own grid stops the user at
            // maxCount instead.
            for (int i = 0; i < count && i < builder.maxCount; i++) {
                ImageItem item = new ImageItem();
                item.uri = clip != null ? clip.getItemAt(i).getUri() : data.getData();
                items.add(item);
            }
            listener.onImagePickComplete(items);
        }
    }
}
