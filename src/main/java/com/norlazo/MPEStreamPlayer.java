/*
 * Streams Ogg Vorbis audio over a pluggable connection, decodes it with JOrbis on a background
 * thread, and writes watermarked 16-bit PCM into a shared circular byte buffer. The constructor
 * loads the connection adapter and starts the playback thread, which polls streamURL. Play, Stop,
 * Pause and the seek methods hand it work by setting streamURL or quitNow, then poll until the
 * thread clears those fields or changes PlayState. Each stream goes from MPEStream.readMPE into
 * the Ogg sync state, through header parsing and a decode loop, to writeWM. writeWM cuts samples
 * into fixed blocks and marks each block with the stream's next watermark bit.
 */
package com.norlazo;

import ca.raldaro.plaympe.Environment;
import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.ConnectionAdapter;
import ca.raldaro.plaympe.api.APIRuntimeException;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MPEStreamPlayer implements Runnable {
	public static final String TAG = MPEStreamPlayer.class.getName();
	/**
	 * Number of bytes requested from the sync state and read from MPEStream per call.
	 */
	static final int BUFSIZE=4096;
	static int convsize=4096;
	/**
	 * Interleaved 16-bit samples for one pcmout batch; the 4096 slots always fit channels times
	 * bout, because convsize is later set to BUFSIZE/channels, e.g. 2048 frames for stereo.
	 */
	static short[] convbuffer= new short[convsize];

	
	/**
	 * Samples per watermark block; like the buffers below it is static, so every player instance
	 * shares it.
	 */
	static int wmSize=6612;
	static short[] wmBuffer= new short[wmSize];
	/**
	 * Two bytes per sample for the little-endian copy of wmBuffer.
	 */
	static byte[] wmByteBuffer=new byte[wmSize*2];
	int bufferLengthInBytes;
	
	int format;
	int frameSizeInBytes;
    	JSound soundOutput;        
	
	int m_startSec=0;     
        int m_lengthSec;

        long totalSamplesPlayed=0;
	
	/**
	 * Fill position in wmBuffer; it carries a partial block across writeWM calls and is reset to 0
	 * for each new stream.
	 */
	int wmPtr=0;	
	
	
	Vector Downloaders=new Vector(8,4);
	/**
	 * The playback thread; run keeps looping only while this field still refers to it, so setting
	 * it to null ends that thread.
	 */
	volatile Thread player = null;
	
	volatile InputStream inputStream=null;
	MPEStream	mpeStream=null;


	MPEWaterMark waterMark=null;

	SyncState syncState;
	StreamState streamState;
	Page currentPage;
	Packet currentPacket;
	Info vorbisInfo;
	Comment vorbisComment;
	
	DspState dspState;
	Block vorbisBlock;
	
	double m_Vol=1;
	/**
	 * Gain applied during decoding: m_Vol while unmuted, 0 while muted.
	 */
	double m_VolSet=1;
	int m_Mute=0;
        volatile String streamURL=null;
        String streamURL_Seek=null;
        String streamName="";
	
	
	byte[] buffer=null;
	int bytes=0;
	int rate=0;
	int channels=0;
	
	int left_vol_scale = 100;
	int right_vol_scale = 100;
	
	/**
	 * quitNow ends the current stream inside play_stream; quitAll ends run altogether.
	 */
	volatile boolean quitNow = false;
	boolean quitAll = false;

	private ConnectionAdapter connectionAdapter;
	
	/**
	 * 0 when idle or after a failure, 1 after Play queues a URL, 2 once play_stream is decoding.
	 */
	public volatile int PlayState=0;
	public MPEStreamPlayer()
	{
		init();
	}
	
	public void init()
	{
		System.out.println("MPE Stream Player v4.0");
		System.out.println("Developed by Northwind Audio Works");
		System.out.println("United States Patent Number 7466823");
		setupConnectionAdapter();
		start();
	}
	
	/**
	 * Instantiates by reflection the class named in the connection.adapter.class environment
	 * property; a missing property or a failed instantiation becomes an APIRuntimeException, which
	 * aborts the constructor before the thread starts.
	 */
	private void setupConnectionAdapter() {
		String connection = (String)Environment.getInstance().get("connection.adapter.class");
		if( connection == null ){
			throw new APIRuntimeException("Property required: connection.adapter.class");
		}
		try {
			this.connectionAdapter = (ConnectionAdapter) Class.forName(connection).newInstance();
		} catch (InstantiationException e) {
			throw new APIRuntimeException(e.toString());
		} catch (IllegalAccessException e) {
			throw new APIRuntimeException(e.toString());
		} catch (ClassNotFoundException e) {
			throw new APIRuntimeException(e.toString());
		}
	}
	
	public void start() {
		play_sound();
	}
	
	
	
	/**
	 * Builds fresh JOgg/JOrbis state for each stream; syncState.init must run before the first
	 * buffer call.
	 */
	void init_vorbis()
	{
		syncState= new SyncState();
		streamState=new StreamState();
		currentPage=new Page();
		currentPacket=new Packet();
		vorbisInfo=new Info();
		vorbisComment=new Comment();
		dspState=new DspState();
		vorbisBlock=new Block(dspState);
	
		buffer=null;
		bytes=0;

		syncState.init();
	}
	@Override
	public void run() {	
		Thread me=Thread.currentThread(); 
		while(!quitAll && player==me)
		{
			try{
				if(streamURL!=null && streamURL.length()>0)
				{
					connectionAdapter.connect(streamURL, false);
					connectionAdapter.setRequestProperty("User-agent","PlayMPEStream/3.5.194 ");
					inputStream=connectionAdapter.getInputStream();
					
					mpeStream=new MPEStream(inputStream);
					waterMark=new MPEWaterMark(1.0, 0.95, 0.95);
				
					// The start offset and length read here feed the position and seek methods.
					m_startSec=mpeStream.startSec;
					m_lengthSec=mpeStream.lengthSec;
                                        totalSamplesPlayed=0;

					wmPtr = 0;

					if(inputStream!=null)
						play_stream(me);
				
					// Clearing inputStream and streamURL here is what StopAudio waits for.
					inputStream=null;
					m_lengthSec=0;
					m_startSec=0;
					totalSamplesPlayed=0;
                                        streamName="";

					streamURL=null;
				}else
					me.sleep(100);
			}catch(Exception e)
			{
				// Any failure closes the input, sets PlayState to 0 so a waiting Play returns,
				// drops the URL and prints the trace; the loop then waits for the next URL.
				try{ if(inputStream!=null) inputStream.close(); }catch(Exception e2){}
				inputStream=null;
				PlayState=0;
				streamURL=null;
				try{ 
				throw e;
				}
				catch(Exception e1)
				{
					e1.printStackTrace();
				}
			}
		}
		// Clears the field only if no newer thread has replaced it.
		if(player==me)
			player=null;
	}
	
	
	private void play_stream(Thread me) 
	{
	    	boolean chained=false;
	    	init_vorbis();
		PlayState=2;
		// StopAudio leaves quitNow true, so it must be cleared for the new stream.
		quitNow = false;

			
		// Each pass decodes one logical stream of a possibly chained Ogg file; after a chain
		// boundary, the first header page is already in currentPage.
		loop: while(!quitNow)
		{
			int eos=0;
			
			// buffer returns the offset where the next BUFSIZE bytes go; data is fetched again
			// after each call because buffer may grow it.
			int index=syncState.buffer(BUFSIZE);
			buffer=syncState.data;
			try
			{
				bytes=mpeStream.readMPE(buffer,index,BUFSIZE);
			}
			catch(Exception e)
			{

				break loop;
			}
			syncState.wrote(bytes);
			
			// chained is set when the decode loop meets the next stream's first page, so pageout
			// is skipped and that page is used.
			if(chained)
			{
				chained=false; 		
			}
			else
			{
				if(syncState.pageout(currentPage)!=1)
				{ 
					// A short read with no page is taken as end of input; a full buffer with no
					// page is reported as invalid.
					if(bytes<BUFSIZE) break;
					System.err.println("Invalid MPEX stream player bitstream.");
					break loop;
				}
			}
			
			streamState.init(currentPage.serialno());
			streamState.reset();
			
			vorbisInfo.init();
			vorbisComment.init();
			
			if(streamState.pagein(currentPage)<0)
			{ 	
				System.err.println("Error reading MPEX bitstream page.");
				break loop;
			}
			
			if(streamState.packetout(currentPacket)!=1) 
			{	
				System.err.println("Error reading header.");
				break loop;
			}
			
			if(vorbisInfo.synthesis_headerin(vorbisComment,currentPacket)<0)
			{	
				System.err.println("This MPEX bitstream does not contain audio.");
				break loop;
			}	
			
			// Read the two remaining header packets (comments and codebooks)
			int i=0;
			// A pageout result of 0 means more bytes are needed and leads to the read below; any
			// other result that is not 1 just retries pageout; a packetout result of -1 aborts.
			while(i<2)
			{
				while(i<2)
				{
					
					int result=syncState.pageout(currentPage);
					if(result==0)
					{
						break;
					}
					if(result==1)
					{
						streamState.pagein(currentPage);
						while(i<2)
						{
							result=streamState.packetout(currentPacket);
							if(result==0)
							{
								break;
							}
							if(result==-1)
							{ 	
        					  				System.err.println("Invalid header.");
								break loop;
							}
							vorbisInfo.synthesis_headerin(vorbisComment,currentPacket);
							i++;
						}
					}	
				}
				
				index=syncState.buffer(BUFSIZE);
				buffer=syncState.data;
				try
				{
					bytes=mpeStream.readMPE(buffer,index,BUFSIZE);
				}
				catch(Exception e)
				{
					break loop;
				}

				if(bytes==0 && i<2)
				{
					System.err.println("EOF");
					break loop;
				}
				syncState.wrote(bytes);
			}
		
			byte[][] ptr=vorbisComment.user_comments;
			
			int j;
		      	for(j=0; j<ptr.length;j++)
			{
				if(ptr[j]==null) break;
			}
			// Frames per batch, chosen so channels*bout never exceeds the 4096 shorts of
			// convbuffer.
			convsize=BUFSIZE/vorbisInfo.channels;

			
			dspState.synthesis_init(vorbisInfo);
			vorbisBlock.init(dspState);
			
			double[][][] pcm=new double[1][][];
			float[][][] pcmf=new float[1][][];
			int[] index2=new int[vorbisInfo.channels];

			String vendor = System.getProperty("java.vendor");
			System.out.println("Vendor: "+vendor);
			if(vendor != null && vendor.startsWith("Apple"))   {
			}
			
			byte[] outputBytes;
			
			outputBytes=new byte[vorbisInfo.channels*2*vorbisInfo.rate];
			System.out.println("PlayRate: " + vorbisInfo.rate);

			while(!quitNow && eos==0)
			{
				while(!quitNow && eos==0)
				{
					
					PlayState=2;
				
              				// stop or stop_sound has cleared player: the input is closed and the
              				// method returns at once, without the drain and clear-up below.
              				if(player != me) 
					{
						try
						{
							this.inputStream.close();
						}
						catch(Exception e)
						{
						}
						return;
               				}

					int result=syncState.pageout(currentPage);
					if(result==0) break;
					
					// -1 marks a gap in the data; that page is skipped.
					if(result==-1)
					{
						continue;
					}

					streamState.pagein(currentPage);

					// A granule position of 0 is taken as the first page of the next chained
					// stream: it ends this stream and, through chained, becomes the next pass's
					// header page.
					if(currentPage.granulepos()==0)
					{
						chained=true;
						eos=1; 
						break;
					}
					
					while(!quitNow)
					{
						result=streamState.packetout(currentPacket);
						if(result==0 || result==-1) break;
					
						// Only a packet that synthesizes without error is queued; pcmout then
						// yields whatever frames are ready.
						if(vorbisBlock.synthesis(currentPacket)==0)
						{	
		        					dspState.synthesis_blockin(vorbisBlock);
						}
					
						
						int samples;
						while((samples=dspState.synthesis_pcmout(pcmf,index2))>0) 
						{
							double[][] ppcm=pcm[0];
							float[][] ppcmf=pcmf[0];
							
							// Interleave channels into 16-bit samples, scaled by the volume
							int bout=(samples<convsize?samples:convsize);
							for(i=0; i<vorbisInfo.channels; i++)
							{
								// z starts at the channel's slot and steps by the channel count,
								// so stereo left lands at 0, 2, 4 and right at 1, 3, 5.
								int z=0+i;
								int mono=index2[i];
								for(j=0;j<bout;j++)
								{
								      	// Example: with m_VolSet 0.5, sample 0.5 gives 8191; with
								      	// 1.0, sample 1.2 gives 39320, which is clamped to 32767.
								      	int val=(int)(ppcmf[i][mono+j]*32767.*m_VolSet);
									if(val>32767){val=32767;}
									if(val<-32768){val=-32768;}
									convbuffer[z]=(short)val;
									
									z+=vorbisInfo.channels;
								}
							}	
							
							writeWM(soundOutput, convbuffer, vorbisInfo.channels*bout);
							// Tells the DSP state how many frames were consumed, so the next
							// pcmout continues after them.
							dspState.synthesis_read(bout);
						}
					}
				
					if(currentPage.eos()!=0){eos=1;}
				}
			
				if(eos==0)
				{	   
					index=syncState.buffer(BUFSIZE);
					buffer=syncState.data;
					try
					{	
						bytes=mpeStream.readMPE(buffer,index,BUFSIZE);
				        }
					catch(Exception e)
					{

						// This break leaves only the decode loop, so the drain and clear-up below
						// still run and the outer loop then reads again.
						break;
					}
					if(bytes==-1)
					{
						break;
					}
				
					syncState.wrote(bytes);
					if(bytes==0) eos=1;
				}
			}

		if(!quitNow && soundOutput != null)
		{  
			soundOutput.start();
			try
			{
				System.out.println("wait 3 seconds ");
				// 100 sleeps of 30 ms make the three seconds announced above.
				for(int ii=0;ii<100;ii++)
		 		{
					me.sleep(30);
                                }
				System.out.println("draining ");
				soundOutput.drain();
				System.out.println("and then wait 1 second");
				me.sleep(1000);
			}catch(Exception e)
			{
                                e.printStackTrace();
			}
		
		}
		
		if(soundOutput != null) {
			soundOutput.stop();
		}
		soundOutput=null;	    
			 
			// Decoder state is released per logical stream; syncState is kept until the outer loop
			// ends because it may still hold the next chain's pages.
			streamState.clear();

			vorbisBlock.clear();
			dspState.clear();
			vorbisInfo.clear();
		}
		
		syncState.clear();

		try
		{
			if(this.inputStream != null)
			{
				this.inputStream.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		PlayState=0;				
		this.inputStream = null;
   		System.err.println("Done.");	
	}

	// Collects samples into fixed-size blocks, watermarks each full block and
	// writes it to the shared output buffer as little-endian 16-bit PCM.
	private int writeWM(JSound soundOutput, short[] buf, int size)
	{
		int i;
		int jsWriteNum=0;
		int srcPtr=0;

		while(size>0)
		{
		
			int copySize=size;
			// Example: with wmPtr 6000 and size 2000, 612 samples fill the block, which is
			// written; the remaining 1388 start a new block, and the call returns 1.
			if(wmPtr+size>wmSize)
				copySize=wmSize-wmPtr;
			
			System.arraycopy( buf, srcPtr, wmBuffer, wmPtr, copySize);
				
			srcPtr+=copySize;
			size-=copySize;
			wmPtr+=copySize;

			if(wmPtr==wmSize)
			{
			
				// Each full block takes the next bit from mpeStream.wmbit; the index wraps after
				// 600 blocks.
				waterMark.MarkAudio3( wmBuffer, wmSize, mpeStream.wmbit[mpeStream.wmbitidx], 1.0);
				mpeStream.wmbitidx = (mpeStream.wmbitidx + 1)%600;
		
				// Low byte first, then high byte: sample -2 becomes 0xFE, 0xFF.
				for(i =0; i<wmSize; i++) {
					int res = wmBuffer[i];
					if(res < 0)
						res |= 0x8000;
					wmByteBuffer[i*2]=(byte)res;
					wmByteBuffer[i*2+1]=(byte)(res>>8);
				}

				try {
					
				CircularByteBuffer.getInstance().getOutputStream().write(wmByteBuffer, 0, wmSize*2);
				
				} catch (IOException e) {
					
					e.printStackTrace();
		
					PMPELogger.getInstance().info(TAG,"buffer error: " + e.toString());
				}

				// Counts only samples in completed blocks; a partial block stays in wmBuffer.
				totalSamplesPlayed+=wmSize;	
			
				jsWriteNum++;

				wmPtr=0;
			}
		}

		return jsWriteNum;		
	}

	
	/**
	 * quitAll stays true, so a thread started later by play_sound also exits at once.
	 */
	public void stop()
	{
		if (player==null)
		{
		}
		player=null;
		
		quitAll = true;
		
	}
	
	
	public void play_sound() 
	{
		if (player==null)
		{
			player=new Thread(this);
			player.start();
		}
	}

	/**
	 * Only ends the thread; quitAll is untouched, so play_sound can start a new one.
	 */
	public void stop_sound() 
	{
    		if (player!=null)
		{
			player=null;
    		}
	}
	
	
	
	public synchronized String GetName()
	{	
		return streamName;
	}	
	
	/**
	 * Polls every 50 ms until run has cleared both inputStream and streamURL, relying on the
	 * playback thread to do so; because the method is synchronized, other synchronized calls wait
	 * meanwhile.
	 */
	public synchronized void StopAudio()
	{	
		quitNow=true;
	
		while(inputStream!=null||streamURL!=null)
		{
			try
			{
				Thread.currentThread().sleep(50);
			}catch(Exception e){e.printStackTrace();}
		}
	}	
	
	public synchronized void Stop()
	{	
		StopAudio();
		
		streamURL_Seek=null;
		PlayState=0;
		 
	}
	
	public synchronized void Play(String URL)
	{	
		StopAudio();

		// Switch previews to the seekable variant of the stream
		int preview_pos=URL.indexOf("preview.oggx");
		// Example: ".../preview.oggx?d=1" becomes ".../preview_seek.oggx?d=1", where 12 is the
		// length of "preview.oggx"; a match at index 0 is left unchanged.
		if(preview_pos>0)
		{
			URL=URL.substring(0,preview_pos).concat("preview_seek.oggx").concat(URL.substring(preview_pos+12));
		}
		
		if(URL!=null && URL.length()>0)
		{
			PlayState=1;
			streamURL=URL;
			// URLs that already carry a start offset do not replace the seek base, so repeated
			// seeks always append to the original URL.
			if(URL.indexOf("&start_")<=0)
				streamURL_Seek=URL;
			
			
			// Blocks until the playback thread sets PlayState to 2 in play_stream, or to 0 when the
			// stream cannot be opened.
			while(PlayState==1)
			{
				try
				{
					Thread.currentThread().sleep(50);
				}catch(Exception e){e.printStackTrace();}
			}		
			
			System.out.println("PlayState: "+PlayState);
		}
	}	
        
        /**
         * Saves the seek URL, name and length, which run resets when the stream ends, and restores
         * them after stopping; PlayState is left at 1 with no URL queued, so nothing is fetched
         * until a later Play or seek.
         */
        public synchronized void Pause()
	{
		String tmp_url=streamURL_Seek;
                String tmp_name=streamName;
                int tmp_lengthSec=m_lengthSec;

                StopAudio();
		
                if(tmp_url!=null && tmp_url.length()>0)
                {
                        PlayState=1;
                        streamName=tmp_name;
                        streamURL_Seek=tmp_url;
                        m_lengthSec=tmp_lengthSec;
                        
                        System.out.println("PlayState: "+PlayState);
                }
	}

	/**
	 * Example: 50 gives 0.5; while muted, only m_Vol changes, so unmuting applies the latest
	 * level.
	 */
	public synchronized void SetVol(int vol)
	{
		m_Vol=vol/100.0;
		if (m_Mute==0)
			m_VolSet=m_Vol;
	}
	
	/**
	 * Any nonzero value silences decoding, but the output's mute flag is set only for exactly 1.
	 */
	public synchronized void Mute(int mute)
	{
		if(mute==0)
			m_VolSet = m_Vol;
		else 
			m_VolSet	= 0;
		m_Mute=mute;
		
		if(soundOutput != null) {
			soundOutput.setMute((mute==1)? true: false);
		}
	}
	
	
	/**
	 * Restarts the stream from the server at the given second; because the new URL contains
	 * "&start_", streamURL_Seek stays on the base URL.
	 */
	public synchronized void SeekSec(int sec)
	{
		try{
			String tmp=""+sec;
			System.out.println(streamURL_Seek+"&start_sec="+tmp);
			Play(streamURL_Seek+"&start_sec="+tmp);
		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	
        public synchronized int GetLengthSec()
	{
		if(mpeStream!=null)
        		return m_lengthSec;
            	else 
         		return 0;
	}

	/**
	 * Progress is turned into whole seconds by dividing by 1,000,000: m_startSec 30 and progress
	 * 12,500,000 give 42, capped at m_lengthSec.
	 */
	public synchronized int GetCurrentSec()
	{
		if(mpeStream!=null&&soundOutput!=null)
		{
			int currentSec = m_startSec + (int)(soundOutput.getprogress()/1000000L);
			if (currentSec > m_lengthSec )
				currentSec = m_lengthSec;
			return currentSec;
		} else 
			return 0;
	}
	
	public synchronized int GetTrackNum()
	{
		if(mpeStream!=null)
			return mpeStream.trackNum;
		else 
			return 0;
	}
	
	public synchronized int GetTrackTotal()
	{
		if(mpeStream!=null)
			return mpeStream.trackTot;
		else 
			return 0;
	}
	
	public synchronized void SeekPercentage(int percentage)
	{
		if(m_lengthSec!=0)
		{
			// Multiplies before dividing so integer math keeps precision: 240 seconds at 25 gives
			// 60; 100 or more does nothing.
			String tmp=""+m_lengthSec*percentage/100;
			if(percentage<100)
			{
				Play(streamURL_Seek+"&start_sec="+tmp);
			}
		}		
	}

	public synchronized void SetName(String name)
	{
		streamName=name;
	}
	
	/**
	 * The constructor already starts the playback thread; Play then blocks until the stream opens
	 * or fails, and the non-daemon thread keeps the program running afterwards.
	 */
	public static void main(String[] args)
	{
		MPEStreamPlayer streamPlayer=new MPEStreamPlayer();
		streamPlayer.Play("https://stream.example//preview/preview.oggx?d=YOUR_D_TOKEN&dd=YOUR_DD_TOKEN&is_asset=1&name=Bright%20Lights%20Big%20City%20[200001696]&artist=Cee+Lo+Green+-+Bright+Lights+Big+City");
		System.out.println("Hello world");
	}
}
