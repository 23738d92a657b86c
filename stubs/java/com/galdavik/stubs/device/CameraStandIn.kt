// Stand-in for the device camera: Robolectric has none and CameraX finds no camera. These
// Robolectric shadows (registered in robolectric.properties) let the app's own CameraX code bind
// its use cases, see the preview stream, and take pictures: each capture hands a real JPEG
// image, drawn here, to the same callbacks that a device's capture would feed.
package com.galdavik.stubs.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor

object CameraStandIn {
    const val WIDTH = 960
    const val HEIGHT = 1280

    /** A portrait picture: a face shape on a plain wall, as JPEG. */
    fun jpeg(): ByteArray {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(70, 110, 150))
        canvas.drawCircle(WIDTH / 2f, HEIGHT * 0.42f, WIDTH * 0.28f, Paint().apply { color = Color.rgb(224, 172, 140) })
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    internal fun image(bytes: ByteArray): ImageProxy = object : ImageProxy {
        private var crop = Rect(0, 0, WIDTH, HEIGHT)
        private val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        private val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            // Reads the clock on every call; CameraX fixes an image's timestamp once, at capture.
            override fun getTimestamp() = System.nanoTime()
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
        override fun close() = Unit
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, WIDTH, HEIGHT) }
        override fun getFormat() = ImageFormat.JPEG
        override fun getHeight() = HEIGHT
        override fun getWidth() = WIDTH
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
        override fun getImageInfo(): ImageInfo = info
        override fun getImage(): Image? = null
    }

    /** An open camera; members the app doesn't read answer with their type's empty value. */
    internal fun camera(): Camera {
        val state = MutableLiveData(CameraState.create(CameraState.Type.OPEN))
        val info = Proxy.newProxyInstance(CameraInfo::class.java.classLoader, arrayOf(CameraInfo::class.java)) { _, method, _ ->
            if (method.name == "getCameraState") state else empty(method.returnType)
        } as CameraInfo
        return Proxy.newProxyInstance(Camera::class.java.classLoader, arrayOf(Camera::class.java)) { _, method, _ ->
            if (method.name == "getCameraInfo") info else empty(method.returnType)
        } as Camera
    }

    private fun empty(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Float.TYPE -> 0f
        else -> null
    }

    /** The preview view behind a surface provider starts streaming, as frames from a sensor would. */
    internal fun stream(useCases: Iterable<UseCase>) {
        useCases.filterIsInstance<Preview>().forEach { preview ->
            val provider = preview.surfaceProvider ?: return@forEach
            val view = runCatching { ReflectionHelpers.getField<PreviewView>(provider, "this$0") }.getOrNull() ?: return@forEach
            (view.previewStreamState as MutableLiveData<PreviewView.StreamState>).value = PreviewView.StreamState.STREAMING
        }
    }
}

/** Kotlin callers reach getInstance through the provider's companion. */
@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion")
class ProcessCameraProviderCompanionStandIn {
    private val provider by lazy {
        // The provider's constructor is private and takes CameraX's internal implementation.
        @Suppress("UNCHECKED_CAST")
        val impl = Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl") as Class<Any>
        ReflectionHelpers.callConstructor(ProcessCameraProvider::class.java, ClassParameter(impl, impl.getConstructor().newInstance()))
    }

    /**
     * Ignores the context and returns an already completed future; CameraX initializes
     * asynchronously.
     */
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(provider)
}

/**
 * hasCamera here answers true for any selector, whereas CameraX answers from the cameras it
 * actually found.
 */
@Implements(ProcessCameraProvider::class)
class ProcessCameraProviderStandIn {
    /** The device has a front and a back camera. */
    @Implementation
    fun hasCamera(cameraSelector: CameraSelector): Boolean = true

    /**
     * Ignores the owner and selector and gives a fresh camera on each call; CameraX ties the use
     * cases to the lifecycle and returns the camera they are bound to.
     */
    @Implementation
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup): Camera {
        CameraStandIn.stream(useCaseGroup.useCases)
        return CameraStandIn.camera()
    }

    @Implementation
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        CameraStandIn.stream(useCases.asList())
        return CameraStandIn.camera()
    }

    /**
     * Detaches nothing, unlike CameraX's unbind.
     */
    @Implementation
    fun unbind(vararg useCases: UseCase) = Unit
}

@Implements(ImageCapture::class)
class ImageCaptureStandIn {
    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val bytes = CameraStandIn.jpeg()
        executor.execute { callback.onCaptureSuccess(CameraStandIn.image(bytes)) }
    }

    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        // Only file outputs work here: options built for MediaStore or an OutputStream fail this
        // check, though CameraX accepts them.
        val file = checkNotNull(options.file)
        file.writeBytes(CameraStandIn.jpeg())
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
    }
}
