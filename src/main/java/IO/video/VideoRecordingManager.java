package IO.video;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jcodec.api.awt.AWTSequenceEncoder;

import rv3D.NotNull;

import util.logging.Rvlog;
import util.orga.Feature;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.threed.RvCanvas3DRenderListener;

/**
 * VideoRecordingManager gère l'enregistrement d'une {@link RvPanel} dans une vidéo. Par souci de performance, il est
 * recommandé de l'utiliser dans un thread. Un seul enregistrement à la fois peut se passer. Pour en commencer un autre, il faut stopper l'actuel (Et sauvegarder la vidéo dans son état actuelle)
 */
public class VideoRecordingManager
{

  /**
   * Used only when debug mode is on and the destination string is empty.
   */
  private static final Path CHEMIN_DE_TEST = Paths.get("C:\\Users\\jdoe\\Documents\\Test\\video.mp4");
  /**
   * Capture period is 1000/60 = 16.67 ms, truncated to 16 ms, while the file is declared as 60
   * fps.
   */
  private static final int FRAMERATE = 60;


  /**
   * Filled by the capture scheduler thread and drained by the encoding thread.
   */
  private Queue<BufferedImage> m_imagePool = new ConcurrentLinkedQueue<>();

  @NotNull
  private RvPanel m_panelToRecord;

  private volatile boolean m_isRecording = false;

  private ScheduledFuture<?> scheduleAtFixedRate;

  private Thread m_recordThread;

  /**
   * Cached capture reused until the canvas renders again. If the canvas renders 20 times a second,
   * each image is queued about three times, so the frame count follows elapsed time.
   */
  private BufferedImage m_lastImage;
  private RvCanvas3DRenderListener m_renderListener;
  private Consumer<Float> m_progressConsumer;

  /**
   * -1 means not yet set. m_finalPoolSize and m_alreadyEncodedImageWhenStopped are fixed when
   * recording stops.
   */
  private int m_finalPoolSize = -1;
  private int m_encodedImages = -1;
  private int m_alreadyEncodedImageWhenStopped = -1;
  /**
   * A zero size means no frame of the current video has been encoded yet. The first frame fixes the video size.
   */
  private Dimension m_maxImageDimension = new Dimension();


  public VideoRecordingManager(RvPanel panelToRecord, Consumer<Float> progressConsumer)
  {
    this(panelToRecord);

    // A null consumer is accepted. Progress reports are then skipped.
    if(progressConsumer == null)
      Rvlog.logger.error("[VIDEO RECORDING] Strange thing that this progressConsumer is set as null");
    m_progressConsumer = progressConsumer;
  }

  public VideoRecordingManager(RvPanel panelToRecord)
  {
    m_panelToRecord = panelToRecord;

    m_renderListener = phase -> {
      if(phase == RvCanvas3DRenderListener.Phases.POST_RENDER)
      {
        // Invalidates the cached capture after every render so the next tick grabs a fresh image.
        m_lastImage = null;
      }
      return false;
    };
  }

  private AWTSequenceEncoder prepareEncoder(File file) throws IOException
  {
    Rvlog.logger.info("[VIDEO RECORDING] Preparing encoder");
    return AWTSequenceEncoder.createSequenceEncoder(file, FRAMERATE);
  }

  private void encodeAndSave(AWTSequenceEncoder enc)
  {
    BufferedImage image = null;
    m_encodedImages = 0;
    m_maxImageDimension.setSize(0, 0);
    try
    {
      // While recording is on, the condition short-circuits and nothing is polled. Frames pile up
      // and are all encoded after stop, until the queue is empty.
      while(m_isRecording || (image = m_imagePool.poll()) != null)
      {
        if(image != null)
        {
          m_encodedImages ++;
          setProgress(m_encodedImages);

          enc.encodeImage(resizeImageIfNeeded(image));
        }
        else
        {
          Thread.yield();
        }
      }
     Rvlog.logger.info("[VIDEO RECORDING] Finishing video encoding...");
      enc.finish();
    }
    catch(IOException e)
    {
      if(m_isRecording)
       Rvlog.logger.error("[VIDEO RECORDING] Error encoding the image %L", m_encodedImages);
      else
       Rvlog.logger.error("[VIDEO RECORDING] Finalizing the video failed");
    }

    // Reported even after an encoding error, so the dialog always leaves FINALIZING.
    if(m_progressConsumer != null)
      m_progressConsumer.accept(100f);

   Rvlog.logger.info("[VIDEO RECORDING] Video ready");
   m_imagePool.clear();
  }

  // //////////////////////////////////////////////////// start recording

  public boolean startRecording(Path videoDestination)
  {
    if(Feature.DebugMode.toBoolean() && "".equals(videoDestination))
      return startRecording(CHEMIN_DE_TEST.toFile());

    return startRecording(videoDestination.toFile());
  }

  public boolean startRecording(String videoDestination)
  {
    if(Feature.DebugMode.toBoolean() && "".equals(videoDestination))
      return startRecording(CHEMIN_DE_TEST.toFile());

    File file = new File(videoDestination);
    return startRecording(new File(videoDestination));
  }

  /**
   * Blocks until the record thread has created the encoder and scheduled capture. Returns whether
   * recording started.
   */
  public boolean startRecording(final File videoDestination)
  {
    if(m_isRecording)
      return false;

    // Waits for the previous video to be finalized, since the frame queue is shared.
    if(m_recordThread != null)
    {
      try
      {
        m_recordThread.join();
      }
      catch(InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return false;
      }
    }

    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    long initialDelay = (long) (1d / FRAMERATE * 1000d);

    CountDownLatch latch = new CountDownLatch(1);

    Thread recordThread = new Thread(() ->
    {
      // Creating the encoder and beggining the recording
      AWTSequenceEncoder enc = null;
      try
      {
        enc = prepareEncoder(videoDestination);
        RvCanvas3D canvas = m_panelToRecord.canvas();
        canvas.addRenderListener(m_renderListener);

        scheduleAtFixedRate = scheduler.scheduleAtFixedRate(this::getRenderedFrame, initialDelay, initialDelay, TimeUnit.MILLISECONDS);

        // Set before countDown, so the waiting caller reads this value.
        m_isRecording = true;
      }
      catch(IOException e1)
      {
       Rvlog.logger.error("[VIDEO RECORDING] Cannot create the encoder");
      }

      // Also counted down when the encoder cannot be created, so the caller returns false.
      latch.countDown();

      // This same thread then encodes until the queue is drained after stop.
      if(enc != null)
        encodeAndSave(enc);
      scheduler.shutdown();
    });

    m_recordThread = recordThread;
    recordThread.start();

   Rvlog.logger.info("[VIDEO RECORDING] Starting recording...");

    try
    {
      // An interruption does not stop the wait. It is restored once the record thread has answered.
      latch.await();
    }
    catch(InterruptedException e)
    {
      awaitStart(latch);
      Thread.currentThread().interrupt();
    }
    return m_isRecording;
  }

  private static void awaitStart(CountDownLatch latch)
  {
    while(latch.getCount() > 0)
    {
      try
      {
        latch.await();
      }
      catch(InterruptedException e)
      {
        // Restored by the caller once the wait is over.
      }
    }
  }

  private void getRenderedFrame()
  {
    if(m_lastImage == null)
    {
      m_lastImage = m_panelToRecord.canvas().getOffScreenCanvasBufferedImage();
    }

    m_imagePool.add(m_lastImage);
  }

  // //////////////////////////////////////////////////// STOP RECORDING

  public boolean stopRecording()
  {
   // Snapshot of pending frames and frames already encoded. They are the base for the progress
   // percentage.
   m_finalPoolSize = m_imagePool.size();
   m_alreadyEncodedImageWhenStopped = m_encodedImages;
   m_isRecording = false;
    m_panelToRecord.canvas().removeRenderListener(m_renderListener);

    // cancel(false) lets a capture already running finish. Returns false if capture was never
    // scheduled.
    if(scheduleAtFixedRate != null)
      return scheduleAtFixedRate.cancel(false);
    else
      return false;
  }

  /**
   * Redimensionne une image si besoin. Pour utiliser le encoder de X264, il faut que la largeur et la
   * hauteur soient pairs. Avec x=x+(x%2) on rend pair la dimension. Il est impossible de modifier
   * les dimensions d'une image, il faut alors en recréer une autre redimessionnée. Les images
   * doivent etre de meme taille, donc la taille de la vidéo est fixée par la premiere image.
   * Les images suivantes qui n'ont pas cette taille sont redimensionnées à celle-ci.
   */
  private BufferedImage resizeImageIfNeeded(BufferedImage originalImage)
  {
    // Rendu pair (divisible par 2) de la largeur et hauteur si besoin
    int newWidth = originalImage.getWidth();
    int newHeight = originalImage.getHeight();
    if(originalImage.getWidth() % 2 != 0)
      newWidth++ ;
    if(originalImage.getHeight() % 2 != 0)
      newHeight++ ;

    BufferedImage resizedImage = null;
    Graphics2D g = null;

    // c'est la premiere image
    if(m_maxImageDimension.getWidth() == 0d && m_maxImageDimension.getHeight() == 0d)
    {
      m_maxImageDimension.setSize(newWidth, newHeight);

      resizedImage = new BufferedImage(newWidth, newHeight, originalImage.getType());
      g = resizedImage.createGraphics();

      g.drawImage(originalImage, 0, 0, newWidth, newHeight, null);
    }

    else if(newWidth == m_maxImageDimension.getWidth() && newHeight == m_maxImageDimension.getHeight())
    {
      resizedImage = new BufferedImage(newWidth, newHeight, originalImage.getType());
      g = resizedImage.createGraphics();

      g.drawImage(originalImage, 0, 0, newWidth, newHeight, null);
    }

    // l'image n'a pas la taille de la vidéo
    else
    {
      // Frames of a different size are stretched to the first frame's size.
      resizedImage = new BufferedImage((int) m_maxImageDimension.getWidth(), (int) m_maxImageDimension.getHeight(),
          originalImage.getType());
      g = resizedImage.createGraphics();

      g.drawImage(originalImage, 0, 0, (int) m_maxImageDimension.getWidth(), (int) m_maxImageDimension.getHeight(),
          null);
    }
    if(g != null)
      g.dispose();
    return resizedImage;
  }

  public void changePanel(RvPanel panelToRecord)
  {
    // Takes effect at the next capture tick, which reads m_panelToRecord each time.
    m_panelToRecord = panelToRecord;
  }

  public RvPanel getCurrentPanel(){
    return m_panelToRecord;
  }

  public void setProgress(long done)
  {
    if(m_progressConsumer == null)
      return;

    // Reports -1 while recording.
    if(m_isRecording)
      m_progressConsumer.accept(-1f);

    else
      {
      if(m_finalPoolSize != -1)
      {
      // After stop, for example, 150 encoded out of a 300-frame snapshot with 0 encoded at stop
      // gives 50.
      float val = (float) ((100. * m_encodedImages / (double) m_finalPoolSize) + m_alreadyEncodedImageWhenStopped);
      m_progressConsumer.accept(val);
      }
      else
        Rvlog.logger.error("[VIDEO RECORDING] an error occured during the recording");
      }

  }
}
