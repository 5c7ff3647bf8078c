/*
 * Wraps one media Player that streams a track from the "music/" resources, mapping the type
 * "midi", "x-wav" or "mpeg" to a file extension and using "audio/" plus the type as the content
 * type. load stores the name, loop count and channel, releases any earlier player, then realizes,
 * prefetches, sets the loop count and the channel's volume, and can start playback. playBass
 * rebuilds the same track from those stored fields. startPlayback and setVolume read the static
 * musicVolume and effectVolume levels shared by all instances, and a channel whose level is 0 is
 * not started.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BassPlayer {
  public static String[] musicNames={
        "zhujuegj", "xiaotianquan", "tianyan", "boss1dazhao", "boss2dazhao","byhit",
            }; 
    
  public static String[] effectNames={
        "chidaoju", 
            "up"
            };
  
 
  private Player player;
  private VolumeControl musicVolumeControl;
  private VolumeControl effectVolumeControl;
  public static int musicVolume=0;
  public static int effectVolume=0;
  private static boolean soundEnabled = true;
  private String mediaType;
  private String trackName;
  public boolean playing;
  private byte loopCount = -1;
  private byte volumeChannel;
  public static boolean useMusicVolume=true;
  // 当前已加载的音频名，用于避免同曲目重复加载造成播放位置回退
  private String loadedTrack = "";
  
  // 依次尝试创建各类音频播放器，出错时忽略
  public static void probeMediaTypes()
  {
    try{
        // All three calls share one try block, so an exception from one skips the calls after it;
        // the created players are discarded.
        Manager.createPlayer(null,"audio/midi");
        Manager.createPlayer(null,"audio/x-wav");
        Manager.createPlayer(null,"audio/mpeg");
    }
    catch(Exception ex){
            
    }
    }
  
    // 加载并自动播放指定音频文件到播放器
  //   name: 音频文件名（不含后缀）
  //   type: 音频类型（如 "midi"、"x-wav"、"mpeg"）
  //   count: 循环次数（-1为无限循环）
  //   auto: 是否自动播放（true：自动播放, false：仅加载不播放）
  //   channel: 音量通道（0：背景音乐, 1：音效）
    // 注意：如果 soundEnabled 为 false，仅记录参数不加载 
  public final void load(String name, String type, byte count, boolean auto, byte channel)
    {
    if(soundEnabled==false)
    {
      this.trackName = name;
      this.loopCount = count;
    }
    else{
      this.mediaType = type;
      this.volumeChannel = channel;
      this.trackName = name;
      this.loopCount = count;
      // An unrecognized type leaves the extension empty, so the path becomes "music/" plus the
      // bare name.
      String mediaExt = "";

      // 确定媒体文件扩展名
      if (type.equals("midi")) {
        mediaExt = ".mid";
      }
      else  if (type.equals("x-wav")) {
              mediaExt = ".wav";
      } else   if (type.equals("mpeg")) {
          mediaExt = ".mp3";
      }

      try {
          // 如果要加载的是同一首已经处于播放状态的音频，直接返回以避免重置播放位置
          if (loadedTrack.equals(name) && playing) {
              // The new loop count and channel were already stored above, but the running player
              // keeps the loop count it was given.
              return;
          }

          // 释放旧资源（会将 playing 设置为 false）
          release();

          System.out.println("============init>>>>" + "music/" + name + mediaExt);
          // getResourceAsStream resolves this relative name against the class's package.
          player =
                  Manager.createPlayer(
                          getClass().getResourceAsStream("music/" + name + mediaExt),
                          "audio/" + type);

          // 记录已加载的曲目
          loadedTrack = name;

          // 初始化并预取以便立即播放
          player.realize();
          // setLoopCount comes after prefetch but before start, because the Player API does not
          // allow it while the player is STARTED.
          player.prefetch();
          player.setLoopCount(this.loopCount);

          // Channel 0 and any value other than 1 take the music path, so only channel 1 uses the
          // effect control and effect level.
          switch (this.volumeChannel) {
              case 0:
              default:
                  musicVolumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                  musicVolumeControl.setLevel(musicVolume);
                  break;
              case 1:
                  effectVolumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                  effectVolumeControl.setLevel(effectVolume);
                  break;
          }
          // With auto false the player stays prefetched and playing stays false until
          // startPlayback runs.
          if (auto) {
              startPlayback();
          }
      } catch (Throwable e) {
          // On any failure, such as a missing resource, the error is only printed and playing
          // stays false.
          e.printStackTrace();
      }
    }
  }
    
  //  使用指定参数加载并播放音频的构造函数
  //   name: 音频文件名（不含后缀）
  //   type: 音频类型（如 "midi"、"x-wav"、"mpeg"）
  //   count: 循环次数（-1为无限循环）
  //   auto: 是否自动播放（true：自动播放, false：仅加载不播放）
  //   channel: 音量通道（0：背景音乐, 1：音效）

  public BassPlayer(String name, String type, byte count, boolean auto, byte channel)
  {
    // When sound is disabled, construction records only the name and loop count and creates no
    // player.
    load(name, type, count, auto, channel);
  }

  //   重新加载当前音频文件并开始播放
  public final void playBass()
  {
    // 播放结束后播放器回到 PREFETCHED 状态，此时允许重新播放
    if (this.playing && player.getState() == Player.PREFETCHED)
      this.playing = false;
    // 如果播放器已在播放，不再重复加载/播放
    if (this.playing) {
      return;
    }

    // The fields are copied and then written back unchanged, so the rebuild replays the last
    // load's name, type, loop count and channel.
    String name = this.trackName;
    String type = this.mediaType;
    byte count = this.loopCount;
    byte channel = this.volumeChannel;
    System.out.println("bass_play-------->>>"+name);
    if(soundEnabled==false)
    {
      this.trackName = name;
    }
    else{
      if(name.equals(this.trackName) && this.playing)
      {
           return;
      }
      this.mediaType = type;
      this.trackName = name;
      this.volumeChannel = channel;
      String mediaExt = "";

      if(type.equals("midi"))
           mediaExt = ".mid";
      else if (type.equals("x-wav"))
           mediaExt = ".wav";
       else if (type.equals("mpeg"))
           mediaExt = ".mp3";
      try {
          this.loopCount = count;

          // 释放旧资源并创建新播放器
          release();
          player = Manager.createPlayer(getClass().getResourceAsStream("music/" + name + mediaExt), "audio/" + this.mediaType);					
          player.realize();
          player.prefetch();
          player.setLoopCount(count);

          // Channel 1 selects effects and anything else selects music, the same split that load
          // uses.
          switch(this.volumeChannel) {
          case 1:
              System.out.println("effectVol ------------ " + this.effectVolume);
              effectVolumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
              effectVolumeControl.setLevel(this.effectVolume);
          break;
          default:
              musicVolumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
              musicVolumeControl.setLevel(this.musicVolume);
          }

          // Unlike load, this always tries to start; startPlayback still returns early if the
          // channel's level is 0.
          startPlayback();
      }
      catch (Throwable t) {
          t.printStackTrace();
      }
     }
  }
    
    // 释放播放器资源
  public final void release()
  {
    // playing is cleared even when sound is disabled, before the early return.
    this.playing = false;
    if(soundEnabled==false)
            return;
    try
    {
          if(player!=null)
          {
              player.deallocate();
              player.close();
              // Clearing the reference means a second release call does nothing.
              player=null;
          }
    }
    catch(Exception e)
    {
              e.printStackTrace();
    }
  }
    
    //   设置音量
    //   vol: 音量级别（0-100）
    //   useMusicVolume : 未使用，通道由静态字段 useMusicVolume 决定（true：背景音乐，false：音效）
  public final void setVolume(int vol, boolean useMusicVolume){
    int tempvol=vol;
    // Out-of-range values are ignored entirely; for example, 101 leaves the stored level
    // unchanged.
    if(tempvol<0 || tempvol>100)
        return;
    if(this.useMusicVolume==true)
    {
            BassPlayer.musicVolume=tempvol;
            // Raising the music level above 0 while stopped reloads the stored track and
            // auto-starts it; a level of 0 is only stored.
            if(this.playing==false)
            {
               if(tempvol<=0)
                       return;
               else
                       load(this.trackName,this.mediaType,this.loopCount,true,this.volumeChannel);
            }
            else
            {
               // A level of 0 during playback releases the player instead of muting it.
               if(tempvol==0)
               {
                   release();
                   return;
               }
            }
            // Only a music-channel player that has loaded holds a music volume control.
            if(musicVolumeControl!=null)
                musicVolumeControl.setLevel(tempvol);
            System.out.println("--------bass_volumControl>>>>setLevel : "+tempvol);
    }
    else
    {
           // The effect level is only stored here; it applies the next time a channel-1 player
           // loads or starts.
           BassPlayer.effectVolume=tempvol;
    }
  }
    
    // 按通道设置音量后开始播放；对应通道音量为 0 时不播放
  public final void startPlayback(){
        
    // Channels other than 0 and 1 skip both the volume check and setLevel and go straight to
    // start.
    switch(volumeChannel) {
    case 0:
      if(musicVolume<=0)
                return;
            musicVolumeControl.setLevel(musicVolume);
      break;
    case 1:
      if(effectVolume<=0)
                return;
            effectVolumeControl.setLevel(effectVolume);
      break;
    default:
    }
    try {
            // 播放结束后播放器回到 PREFETCHED 状态，此时允许重新开始
            if(this.playing && player.getState() == Player.PREFETCHED)
                this.playing=false;
      if(this.playing)
                return;
      // If start throws, playing stays false, so a later call tries again.
      player.start();
      this.playing=true;
    }
    catch(IllegalStateException ex){
      ex.printStackTrace();
    }
    catch(MediaException me){
      me.printStackTrace();                
    }
    
    return;
  }
}
