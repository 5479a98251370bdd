/*
 * Shows a course's materials in a RecyclerView and picks one of four row layouts from each item's
 * file type. PDF rows get a button, video and audio rows play the item in a VideoView, and image
 * rows load it with Glide. Every media address is OkHttpUtil.UploadDir followed by the item's
 * path. Tapping a PDF button shows the shared loading layout, downloads the file on a new thread
 * into a folder on external storage, then opens it in a viewer through a FileProvider URI on the
 * UI thread. The context is cast to Activity for those UI-thread calls, so the adapter must be
 * built with an Activity.
 */
package com.jalrelia.kmyjexamapp.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.MaterailContent;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * 课程资料详情适配器
 */

public class CourseMaterailDetailAdapter extends RecyclerView.Adapter {

    /**
     * Inflates rows, builds media controllers, and, cast to Activity, posts download results to
     * the UI thread.
     */
    private Context context;
    /**
     * Rows are read from this list by position, so a change to it needs the adapter to be
     * notified.
     */
    private List<MaterailContent> materailList;
    //加载中
    private LinearLayout llLoading;

    /**
     * llLoading is made visible when a download starts and hidden once it fails or the viewer is
     * launched.
     */
    public CourseMaterailDetailAdapter(Context context, List<MaterailContent> materailList, LinearLayout llLoading) {
        this.context = context;
        this.materailList = materailList;
        this.llLoading = llLoading;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only returns 0 to 3, so one of these branches always matches. Rows are
        // inflated without a parent view.
        if (viewType == 0) {//pdf
            View view = View.inflate(context, R.layout.rv_materail_pdf, null);
            return new PdfViewHolder(view);
        } else if (viewType == 1) {//video
            View view = View.inflate(context, R.layout.rv_materail_vedio, null);
            return new VideoViewHolder(view);
        } else if (viewType == 2) {//image
            View view = View.inflate(context, R.layout.rv_materail_img, null);
            return new ImageViewHolder(view);
        } else if (viewType == 3) {//voice
            View view = View.inflate(context, R.layout.rv_materail_sounds, null);
            return new VoiceViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Final so the click listener below captures this row's item rather than a later one.
        final MaterailContent materailContent = materailList.get(position);
        if (holder instanceof PdfViewHolder) {//pdf
            PdfViewHolder pdfViewHolder = (PdfViewHolder) holder;
            pdfViewHolder.tvName.setText(materailContent.getName());
            pdfViewHolder.btnPdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadPdfFile(materailContent);
                }
            });
        } else if (holder instanceof VideoViewHolder) {//video
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            videoViewHolder.tvName.setText(materailContent.getName());
            // Each bind sets a new controller and path, so a recycled holder switches over to the
            // item now at this position.
            videoViewHolder.videoView.setMediaController(new MediaController(context));
            videoViewHolder.videoView.setVideoPath(OkHttpUtil.UploadDir + materailContent.getPath());
            videoViewHolder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    ToastUtil.toastLong(context, "视频播放错误！");
                    // Returning false means the error is not marked as handled, so VideoView goes
                    // on with its own error handling after the toast.
                    return false;
                }
            });
        } else if (holder instanceof ImageViewHolder) {//image
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            imageViewHolder.tvName.setText(materailContent.getName());
            Glide.with(context).load(OkHttpUtil.UploadDir + materailContent.getPath()).
                    into(imageViewHolder.imageView);
        } else if (holder instanceof VoiceViewHolder) {//voice
            VoiceViewHolder voiceViewHolder = (VoiceViewHolder) holder;
            voiceViewHolder.tvName.setText(materailContent.getName());
            // Audio rows use the same VideoView id and playback setup as video rows; only the
            // layout and the error text differ.
            voiceViewHolder.videoView.setMediaController(new MediaController(context));
            voiceViewHolder.videoView.setVideoPath(OkHttpUtil.UploadDir + materailContent.getPath());
            voiceViewHolder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    ToastUtil.toastLong(context, "音频播放错误！");
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return materailList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only "pdf" is an exact match; the other checks test whether the type occurs inside a
        // comma list. For example, "mp4" is found in the video list and gives 1, and "png" gives
        // 2. A type found in none of the lists stays 0 and is shown as a PDF row.
        int type = 0;
        if (materailList.get(position).getType().equals("pdf")) {
            type = 0;//判断为pdf
        } else if ("avi,mp4,3gp,flv".contains(materailList.get(position).getType())) {
            type = 1;//判断为视频
        } else if ("jpg,png,jpeg,bmp,gif".contains(materailList.get(position).getType())) {
            type = 2;//判断为图片
        } else if ("mp3,aac,ogg".contains(materailList.get(position).getType())) {
            type = 3;//判断为音频
        }
        return type;
    }

    /**
     * Pdf文档的ViewHolder
     */
    public class PdfViewHolder extends RecyclerView.ViewHolder {
        //材料名称
        TextView tvName;
        //预览按钮
        Button btnPdf;

        public PdfViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_materail_name);
            btnPdf = itemView.findViewById(R.id.btn_materail_pdf);
        }
    }

    /**
     * 视频的ViewHolder
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        //视频名称
        TextView tvName;
        //videoView
        VideoView videoView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_materail_name);
            videoView = itemView.findViewById(R.id.video_view_materail);
        }
    }

    /**
     * 图片的ViewHolder
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        //图片名称
        TextView tvName;
        //图片
        ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_materail_name);
            imageView = itemView.findViewById(R.id.iv_materail_image);
        }
    }

    /**
     * 音频的ViewHolder
     */
    public class VoiceViewHolder extends RecyclerView.ViewHolder {
        //音频名称
        TextView tvName;
        //videoView
        VideoView videoView;

        public VoiceViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_materail_name);
            videoView = itemView.findViewById(R.id.video_view_materail);
        }
    }

    /**
     * OkHttp's execute() blocks, so the request runs on a new thread. Success ends in
     * openDownloadedPdf, which hides the loading view. Any exception, including a non-success
     * reply or a rejected file name, ends in the catch below, which hides it and shows a failure
     * toast.
     */
    private void downloadPdfFile(final MaterailContent materailContent) {
        // Set on the calling UI thread before the worker thread starts.
        llLoading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = OkHttpUtil.UploadDir + materailContent.getPath();
                    Request request = new Request.Builder().url(url).build();
                    Response response = OkHttpUtil.getClient(context).newCall(request).execute();
                    //判断是否下载成功
                    if (response.isSuccessful()) {
                        InputStream inputStream = response.body().byteStream();
                        //文件保存路径
                        String dirPath = String.format("%s/在线学习App", Environment.getExternalStorageDirectory().toString());
                        // Files go into one fixed folder under the external storage root, which is
                        // created on first use.
                        File dir = new File(dirPath);
                        if (!dir.exists()) {
                            //创建目录
                            dir.mkdirs();
                        }
                        //文件路径
                        File filePath = new File(dir, materailContent.getName() + ".pdf");
                        // The file name is the item's name plus ".pdf", so items with the same
                        // name share one file. For example, a name like "../notes" resolves
                        // outside dir, fails this prefix check and is thrown as a failure. The
                        // separator is appended so that a sibling folder whose name merely begins
                        // with the same text does not pass.
                        if (!filePath.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                            throw new Exception();
                        }
                        // A file that already exists is opened as is, even though the request has
                        // already been made; its body is closed unread.
                        if (filePath.exists()) {
                            Log.d("TAG", "文件已经下载！");
                            inputStream.close();
                            openDownloadedPdf(filePath);
                        } else {
                            FileOutputStream outputStream = new FileOutputStream(filePath);
                            // Copies in 500-byte chunks until read() returns -1 at the end of the
                            // body. Both streams are closed on every path, and a copy broken
                            // midway deletes the part written, so the next tap downloads again.
                            byte buffer[] = new byte[500];
                            int len;
                            try {
                                while ((len = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, len);
                                }
                            } catch (Exception e) {
                                filePath.delete();
                                throw e;
                            } finally {
                                inputStream.close();
                                outputStream.close();
                            }
                            Log.d("TAG", "文件下载完成！");
                            openDownloadedPdf(filePath);
                        }
                    } else {
                        // The unread body is closed before failing so that its connection is
                        // released.
                        response.body().close();
                        throw new Exception();
                    }
                } catch (Exception e) {
                    // Views may only be changed on the UI thread, so hiding the loader and showing
                    // the toast are posted there.
                    e.printStackTrace();
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            llLoading.setVisibility(View.GONE);
                            ToastUtil.toastLong(context, "pdf文件下载失败！");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 打开pdf文件所在目录
     *
     * @param file
     */
    private void OpenPdfFileForAndroid21(final File file) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    llLoading.setVisibility(View.GONE);
                    //打开pdf文件
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = Uri.fromFile(file.getParentFile());
                    intent.setDataAndType(uri, "application/.pdf");
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.toastLong(context, "没有相应的应用程序打开pdf文件！");
                }
            }
        });
    }

    /**
     * 打开已下载的pdf文件
     *
     * @param file
     */
    private void openDownloadedPdf(File file) {
        // Every download, new or already on disk, opens through the FileProvider path below.
        OpenPdfFileForAndroid24(file);
    }

    /**
     * 通过FileProvider打开pdf文件
     *
     * @param file
     */
    private void OpenPdfFileForAndroid24(final File file) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llLoading.setVisibility(View.GONE);
                // The authority must match a provider declared for the app, and the file must lie
                // under a path that provider exposes, or getUriForFile throws
                // IllegalArgumentException.
                Uri mUri = FileProvider.getUriForFile(context, "com.jalrelia.fileprovider", file);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The viewer app can read the content URI only because this flag grants it
                // temporary read access.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//注意添加这条
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(mUri, "application/pdf");
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    ToastUtil.toastLong(context, "没有相应的应用程序打开pdf文件！");
                }
            }
        });
    }
}
