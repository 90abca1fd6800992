/*
 * Keeps one process-wide record of the connected device: playback, shuffle and repeat state,
 * volumes, the current song, and fixed-capacity lists of songs, groups and sources. Each list is
 * an array paired with a count. Add methods append at the count and drop entries once the array is
 * full. Reset methods null the used slots and zero the count. Sources are linked to groups by
 * drmid when they are added, so the group list must already be loaded for a link to be made.
 */
package com.galrorex.fcdremote;

public class DeviceStatus {

  static final int MAX_SONGS = 500;
	static final int MAX_GROUPS = 40;
	static final int MAX_SOURCES = 50;
  
  static private DeviceStatus _instance = null;
  
  int repeatStatus = 0;
  int shuffleStatus = 0;
  
  int playbackExpression = 0;
  String name;
  boolean isConnected = false;
  
  int songsCount = 0,groupsCount=0,sourcesCount=0;
  SongInfo[] songs = new SongInfo[MAX_SONGS];
  GroupInfo[] groups = new GroupInfo[MAX_GROUPS]; 
  SourceInfo[] sources = new SourceInfo[MAX_SOURCES];
  
  int currentSongNum = 0;
  String currentSongTime = "0:00";
  String currentSongTitle="";
  String currentSongArtist="";
  
  enum PLAYBACK_STATE {	PLAYBACK_STOPPED, PLAYBACK_PAUSED, PLAYBACK_PLAYING }
  
  //playback status
  PLAYBACK_STATE playbackStatus = PLAYBACK_STATE.PLAYBACK_STOPPED;
   
  
  //volumes 
  int volumeMaster = 15;
  int volumeMasterMax = 30;
  
  int volumeAccompaniment = 15;
  int volumeAccompanimentMax = 30;
  
  boolean needUIUpdate = false;
 
  
  private DeviceStatus()
  {
	  
  }
  
  /**
   * Synchronized so that threads calling it at the same time still share a single instance.
   */
  public static synchronized DeviceStatus getInstance()
  {
    if(_instance==null)
    {
      _instance = new DeviceStatus();
    }
    return _instance;
    
  }
  
  /**
   * Matching ignores case, e.g. "PLAYING" works; any unrecognized text such as "buffering" is
   * treated as stopped.
   */
  public void setPlaybackStatus(String status)
	{
		if(status.equalsIgnoreCase("playing")) {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_PLAYING;
		}
		else if(status.equalsIgnoreCase("paused")) {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_PAUSED;
		}
		else if(status.equalsIgnoreCase("stopped")) {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_STOPPED;
		}
		else {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_STOPPED;
		}		
	}
	
	public void setCurrentSong(int index)
	{
		// Song numbers are 1-based, as in the playlist selection. A number outside the loaded
		// songs is ignored, and the previous song stays current.
		if(index>=1 && index <= songsCount	) {
			currentSongNum = index;
			currentSongTitle = songs[index-1].title;
			currentSongArtist = songs[index-1].artist;
		}
	}
  
	
	public void addSong(String title,String artist)
	{	
		// A full list ignores the new song, e.g. the 501st title is dropped and songsCount stays
		// 500.
		if(songsCount >= songs.length)
			return;
		songs[songsCount] = new SongInfo(title,artist);			
		songsCount++;
	}
	
	public void resetSongList()
	{	
		for(int i=0;i<songsCount;++i)
		{
			songs[i]=null;
		}
		songsCount = 0;
	}
	
	public void addGroup(String name,long drmid)
	{	
		if(groupsCount >= groups.length)
			return;
		groups[groupsCount] = new GroupInfo(name,drmid);			
		groupsCount++;
	}
	
	public void resetGroupList()
	{	
		for(int i=0;i<groupsCount;++i)
		{
			groups[i]=null;
		}
		groupsCount = 0;
	}
	
	public void addSource(String name,long drmid,SOURCE_TYPE srcType)
	{	
		if(sourcesCount >= sources.length)
			return;
		// The group is looked up once, at add time; an unknown drmid stores group_id -1 and an
		// empty group name.
		int group_id = findGroupById(drmid);
		String group_name = null;
		if(group_id!=-1)
			group_name = groups[group_id].name;
				
		sources[sourcesCount] = new SourceInfo(name,srcType,group_name,group_id,drmid);			
		sourcesCount++;
	}
	
	public void resetSourceList()
	{	
		for(int i=0;i<sourcesCount;++i)
		{
			sources[i]=null;
		}
		sourcesCount = 0;
	}
	
	/**
	 * A linear search over loaded groups only; with duplicate drmids the first index wins, and -1
	 * means none matched.
	 */
	public int findGroupById(long drmid)
	{
		for(int i=0;i<groupsCount;++i)
		{
			if(groups[i].drmid==drmid)
				return i;
		}
		return -1;
	}
	
	enum SOURCE_TYPE { SOURCE_TYPE_INTERNAL_ALBUM, 
										SOURCE_TYPE_CD,
										SOURCE_TYPE_USB,
										SOURCE_TYPE_PLAYLIST,
										SOURCE_TYPE_QUICKRECORD
									};
	protected class GroupInfo
	{
		long drmid;
		String name;
		GroupInfo( String groupName,long groupDrmid) {
			this.name = groupName;
			this.drmid = groupDrmid;
		}
	}
	
	protected class SourceInfo
	{	
		String name;		
		SOURCE_TYPE type;
		long drmid;
		int group_id;
		String groupname;
		SourceInfo( String srcName,SOURCE_TYPE srctype, String groupName,int group_id,long srcDrmid) 
		{
			this.name = srcName;
			this.type = srctype;
			// A null group name is stored as an empty string, so readers never see null here.
			this.groupname = groupName!=null ? groupName : "";
			this.group_id = group_id;
			this.drmid = srcDrmid;
		}
	}
	
	protected class SongInfo {
		String title;
		String artist;
		SongInfo(String songTitle,String songArtist) {
			this.title = songTitle;
			this.artist = songArtist;
		}
	}
}
