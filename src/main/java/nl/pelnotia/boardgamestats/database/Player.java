/*
 * Holds a player record that is stored in the database, plus extras filled per query such as last
 * play, play count, team and score. Static factories load players through PlayerHelper. Merge and
 * anonymize rewrite the scores in every play that includes this player, delete it, and, when cloud
 * sync is on, sync plays before deleted objects. Player photos are files named by uuid in a
 * "Player images" folder under the app's files directory: savePlayerImage writes a .jpg, while
 * readers try a .png of the same name first.
 */
package nl.pelnotia.boardgamestats.database;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

public class Player extends TaggableDataClass {
	
	/**
	 * Kept as set; getBggName hides the value "Score text".
	 */
	private String bggName;
	private Boolean isAnonymous;
	private Boolean isMe;
	private Date lastBggChange;
	private String imageUrl;
	/**
	 * lastPlay and playCount are set only through package-private setters and stay null otherwise.
	 */
	private Date lastPlay;
	private Integer playCount;
	private Hashtable scores;
	private nl.pelnotia.boardgamestats.database.Play.PlayerScore playerScore;
	private int team;
	
	/**
	 * team starts at 0; bggName, imageUrl and scores start null.
	 */
	public Player()
	{
		isAnonymous=false;
		isMe=false;
		lastBggChange=null;
		lastPlay=null;
		playCount=null;
		playerScore=null;	
	}
	
	/**
	 * Loads the stored anonymous player and keeps its name in step with the current localized
	 * string, creating a new record when none is found. A new or renamed record is saved and, when
	 * cloud sync is on, sent to the cloud. With a null context the fixed English name is used and
	 * nothing is saved.
	 */
	public static Player getAnonymousPlayer(Context context)
	{
		Player ret=null;
		
		PlayerHelper dbHelper=new PlayerHelper(AppUtils.getDatabaseHelper(context).getReadableDatabase());
		ret=dbHelper.getAnonymousPlayer(context);
		
		String anonymousName=context==null?"Anonymous Player":context.getString(R.string.anonymous_player);
		if (ret==null || !anonymousName.equals(ret.getName()))
		{
			if (ret==null)
			{
				ret=new Player();
				ret.setAnonymous(true);
			}
			ret.setName(anonymousName);
			if (context!=null)
			{
				ret.saveToDatabase(context);
				if (AppUtils.getCloudSyncer(context).shouldDoSync())
					AppUtils.getCloudSyncer(context).savePlayerToCloud(ret, true);
			}
		}
		return ret;
	}
	
	public static Player getInstance(Context context, Long playerID)
	{
		return (Player) getInstance(context, new Player(), playerID);
	}

	public static Player getInstance(Context context, String playerUUID)
	{
		return (Player) getInstance(context, new Player(), playerUUID);
	}
	
	/**
	 * Gives null when context is null or when the database read throws anything.
	 */
	public static Player getMeInstance(Context context)
	{
		Player ret=null;
		if (context==null)
			return ret;
		
		try
		{
			PlayerHelper dbHelper=new PlayerHelper(AppUtils.getDatabaseHelper(context).getReadableDatabase());
			ret=dbHelper.getMe();			
		}
		catch (Throwable ex) { }
		
		return ret;
	}
	
	/**
	 * Points every score of this player, in all plays that include it, at moveToPlayer and saves
	 * each play. Does nothing unless both players have ids. With moveIsNpc, each moved score also
	 * gets isNpc=1 in its own metadata. Data loader caches are cleared afterwards so later reads
	 * see the rewritten plays.
	 */
	private void moveMyScoresToPlayer(Activity activity, SQLiteDatabase roDatabase, Player moveToPlayer, boolean moveIsNpc)
	{
		Long myID=getId();
		Long moveToID=moveToPlayer.getId();
		if (myID==null || moveToID==null)
			return;
		PlayHelper playHelper=new PlayHelper(roDatabase);
		ArrayList<Play> playsWithMe=playHelper.getPlaysForPlayerId(myID, null, null);
		for (Play currentPlay: playsWithMe)
		{
			for (Play.PlayerScore currentScore: currentPlay.getScores())
			{
				if (currentScore.getPlayerId().equals(myID))
				{
					currentScore.setPlayerId(moveToID);
					if (moveIsNpc)
					{
						currentScore.setMetaData(AppUtils.setValueForKeyInMetaData("isNpc", 1, currentScore.getMetaData()));
					}
				}
			}
			currentPlay.saveToDatabase(activity);
		}
		AppUtils.getDataLoader(activity).clearCaches();
	}
	
	/**
	 * Returns false when any play with this player already holds a score for moveToPlayer, since
	 * moving would give that play two scores for one player.
	 */
	public boolean canMergeIntoPlayer(Activity activity, Player moveToPlayer)
	{
		SQLiteDatabase roDatabase=AppUtils.getDatabaseHelper(activity).getReadableDatabase();
		ArrayList<Play> playsWithMe=new PlayHelper(roDatabase).getPlaysForPlayerId(getId(), null, null);
		Long moveToID=moveToPlayer.getId();
		for (Play currentPlay: playsWithMe)
		{
			for (Play.PlayerScore currentScore: currentPlay.getScores())
			{
				if (currentScore.getPlayerId().equals(moveToID))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Folds this player into the shared anonymous player, then deletes this record. The
	 * deleted-objects sync starts from the play sync's completion handler, so it runs after play
	 * sync finishes, whatever errorCode is reported.
	 */
	public void makeAnonymous(final Activity activity)
	{
		SQLiteDatabase roDatabase=AppUtils.getDatabaseHelper(activity).getReadableDatabase();

		Player anonymousPlayer=getAnonymousPlayer(activity);
		
		boolean isNpc=false;
		Object npcObj=getMeta("isNpc");
		if (npcObj instanceof Integer)
		{
			isNpc=(Integer)npcObj==1;
		}
		
		// Scores move while this record still exists, so getPlaysForPlayerId can still find its
		// plays by id.
		moveMyScoresToPlayer(activity, roDatabase, anonymousPlayer, isNpc);
		this.deleteFromDatabase(activity, null);
		if (AppUtils.getCloudSyncer(activity).shouldDoSync())
			AppUtils.getCloudSyncer(activity).syncPlaysWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler()
				{
					public void syncCompleted(int errorCode)
					{
						AppUtils.getCloudSyncer(activity).syncDeletedObjectsWithCloud(null);
					}
				});
	}

	public void mergeIntoPlayer(final Activity activity, Player moveToPlayer)
	{
		SQLiteDatabase roDatabase=AppUtils.getDatabaseHelper(activity).getReadableDatabase();

		Object npcObj=getMeta("isNpc");
		boolean isMyNpc=npcObj instanceof Integer && ((Integer)npcObj).intValue()==1;

		npcObj=moveToPlayer.getMeta("isNpc");
		boolean isMoveToNpc=npcObj instanceof Integer && ((Integer)npcObj).intValue()==1;
		
		// Scores are flagged NPC only when this player is an NPC and the target is not. Merging an
		// NPC into a real player flags the moved scores; merging an NPC into an NPC leaves them as
		// they are.
		moveMyScoresToPlayer(activity, roDatabase, moveToPlayer, isMyNpc && !isMoveToNpc);
		
		String bgaUsername=(String)AppUtils.valueForKeyInMetaData("bgaUsername", getMetaData());
		String moveToBgaUsername=(String)AppUtils.valueForKeyInMetaData("bgaUsername", moveToPlayer.getMetaData());
		String yucataUsername=(String)AppUtils.valueForKeyInMetaData("yucataUsername", getMetaData());
		String moveToYucataUsername=(String)AppUtils.valueForKeyInMetaData("yucataUsername", moveToPlayer.getMetaData());
		// getBggName returns "" for "Score text", so that value is never copied.
		String bggName=getBggName();
		String moveToBggName=moveToPlayer.getBggName();
		
		// Usernames and the BGG name are copied only where the target's value is null or blank and
		// this player's is not. An existing target value is never overwritten, and the target is
		// saved only if something was copied.
		boolean metadataChanged=false;
		if ((moveToBgaUsername==null || moveToBgaUsername.isBlank()) && (bgaUsername!=null && !bgaUsername.isBlank()))
		{
			moveToPlayer.setMetaData(AppUtils.setValueForKeyInMetaData("bgaUsername", bgaUsername, moveToPlayer.getMetaData()));
			metadataChanged=true;
		}
		
		if ((moveToYucataUsername==null || moveToYucataUsername.isBlank()) && (yucataUsername!=null && !yucataUsername.isBlank()))
		{
			moveToPlayer.setMetaData(AppUtils.setValueForKeyInMetaData("yucataUsername", yucataUsername, moveToPlayer.getMetaData()));
			metadataChanged=true;
		}
		
		if ((moveToBggName==null || moveToBggName.isBlank()) && (bggName!=null && !bggName.isBlank()))
		{
			moveToPlayer.setBggName(bggName);
			metadataChanged=true;
		}
		
		if (metadataChanged)
			moveToPlayer.saveToDatabase(activity);		
		
		this.deleteFromDatabase(activity, null);
		// As in makeAnonymous, deleted objects sync only after play sync completes.
		if (AppUtils.getCloudSyncer(activity).shouldDoSync())
			AppUtils.getCloudSyncer(activity).syncPlaysWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler()
				{
					public void syncCompleted(int errorCode)
					{
						AppUtils.getCloudSyncer(activity).syncDeletedObjectsWithCloud(null);
					}
				});
	}
	
	public Boolean getAnonymous() { return isAnonymous; }
	public String getBggName() {
		if ("Score text".equals(bggName))
			return "";
		return bggName;
	}
	public String getImageUrl() { return imageUrl; }
	public Date getLastBggChange() { return lastBggChange; }
	public Date getLastPlay() { return lastPlay; }
	public Boolean getMe() { return isMe; }
	/**
	 * Notes are kept under the PlayerNotes metadata key; missing notes read as an empty string.
	 */
	public String getNotes()
	{
		String ret=(String)getMeta("PlayerNotes");
		return ret==null?"":ret;
	}
	
	public Integer getPlayCount() { return playCount; }
	
	/**
	 * Tries .png before .jpg. Returns null when neither file exists, or when opening or decoding
	 * fails, including running out of memory.
	 */
	public Bitmap getPlayerImage(Context context)
	{
		Bitmap ret=null;
		FileInputStream fis=null;
		try
		{
			File imageLocation=new File(context.getFilesDir(), "Player images");
			File imageFile=new File(imageLocation, getUuid()+".png");
			if (!imageFile.exists())
				imageFile=new File(imageLocation, getUuid()+".jpg");
			if (!imageFile.exists())
				return null;
			
			fis=new FileInputStream(imageFile);
			Log.d("BGStats", "Reading player image from "+imageFile.toString());
			ret=BitmapFactory.decodeStream(fis, null, null);
		}
		catch (Exception ex) { }
		catch (OutOfMemoryError e) {}
		finally
		{
			if (fis!=null)
				try { fis.close(); } catch (Exception ex) { }
		}
		return ret;
	}
	
	
	/**
	 * Same lookup order as getPlayerImage, but returns the absolute path without decoding the
	 * file.
	 */
	public String getPlayerImageUri(Context context)
	{
		File imageLocation=new File(context.getFilesDir(), "Player images");
		File imageFile=new File(imageLocation, getUuid()+".png");
		if (!imageFile.exists())
			imageFile=new File(imageLocation, getUuid()+".jpg");
		if (imageFile.exists())
			return imageFile.getAbsolutePath();
		return null;
	}
	
	public nl.pelnotia.boardgamestats.database.Play.PlayerScore getPlayerScore() { return playerScore; }
	public Hashtable getScores() { return scores; }
	public int getTeam() { return team; }
	
	public boolean hasNotes()
	{
		String notes=(String)getMeta("PlayerNotes");
		return notes!=null && notes.length()>0;
	}
	
	public boolean hasPlayerImage(Context context)
	{
		File imageLocation=new File(context.getFilesDir(), "Player images");
		File imageFile=new File(imageLocation, getUuid()+".png");
		if (!imageFile.exists())
			imageFile=new File(imageLocation, getUuid()+".jpg");
		return imageFile.exists();
	}
	
	public boolean isNpc()
	{
		Object npcObj=AppUtils.valueForKeyInMetaData("isNpc", getMetaData());
		return npcObj instanceof Integer && ((Integer)npcObj).intValue()==1;
	}
	
	/**
	 * A null image deletes both the .jpg and the .png and reports success. Otherwise the bitmap is
	 * written as JPEG at quality 90 to the .jpg, and any .png is removed, because readers check
	 * .png first and would keep finding the old picture. Returns false when writing throws.
	 */
	public boolean savePlayerImage(Context context, Bitmap image)
	{
		File imageFile=null;
		FileOutputStream fos=null;
		try
		{
			File imageLocation=new File(context.getFilesDir(), "Player images");
			if (!imageLocation.exists())
				imageLocation.mkdirs();
			imageFile=new File(imageLocation, getUuid()+".jpg");
			
			if (image==null)
			{
				imageFile.delete();
				imageFile=new File(imageLocation, getUuid()+".png");
				imageFile.delete();
				return true;
			}
				
			fos=new FileOutputStream(imageFile);
			
			Log.d("BGStats", "Writing player image to "+imageFile.toString());
			image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			imageFile=new File(imageLocation, getUuid()+".png");
			if (imageFile.exists())
				imageFile.delete();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			if (fos!=null)
				try { fos.close(); } catch (Exception ex) { }
			// Runs on every exit, including the null-image return and the failure path.
			setImageUrl(getUuid()+".png");
		}
		return true;
	}

	public void setAnonymous(Boolean anon) { isAnonymous=anon; }
	public void setBggName(String name) { bggName=name; }
	public void setImageUrl(String url) { imageUrl=url; }
	public void setLastBggChange(Date lastChange) { lastBggChange=lastChange; }
	void setLastPlay(Date lastPlay) { this.lastPlay=lastPlay; }
	public void setMe(Boolean me) { isMe=me; }
	/**
	 * Null or empty notes are passed on as null to the metadata update.
	 */
	public void setNotes(String notes) { setMetaData(AppUtils.setValueForKeyInMetaData("PlayerNotes", (notes==null || notes.length()==0)?null:notes, getMetaData())); }
	void setPlayCount(Integer playCount) { this.playCount=playCount; }
	public void setPlayerScore(nl.pelnotia.boardgamestats.database.Play.PlayerScore ps) { playerScore=ps; }
	public void setScores(Hashtable scores) { this.scores=scores; }
	public void setTeam(int team) { this.team=team; }
		
}
