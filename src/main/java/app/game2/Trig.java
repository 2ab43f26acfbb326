/*
 * Returns the cosine or sine of a whole-degree angle times scale, from a quarter-wave table. Each
 * method brings the angle into 0 to 359, picks a quadrant by angle/90, mirrors the index into 0 to
 * 90 with that quadrant's sign, and divides the product by 1024 with a shift.
 */
package app.game2;

/**
 * Integer trigonometry in degrees, with results multiplied by scale through a table where 1024
 * stands for one.
 */
public final class Trig
{
	/**
	 * Holds 91 entries, one per degree from 0 to 90; both methods mirror every other angle onto
	 * this quarter.
	 */
	private static int cosineTable[] =
  {
  	1024
  	,1024
  	,1023
  	,1023
  	,1022
  	,1020
  	,1018
  	,1016
  	,1014
  	,1011
  	,1008
  	,1005
  	,1002
  	,998
  	,994
  	,989
  	,984
  	,979
  	,974
  	,968
  	,962
  	,956
  	,949
  	,943
  	,935
  	,928
  	,920
  	,912
  	,904
  	,896
  	,887
  	,878
  	,868
  	,859
  	,849
  	,839
  	,828
  	,818
  	,807
  	,796
  	,784
  	,773
  	,761
  	,749
  	,737
  	,724
  	,711
  	,698
  	,685
  	,672
  	,658
  	,644
  	,630
  	,616
  	,602
  	,587
  	,573
  	,558
  	,543
  	,527
  	,512
  	,496
  	,481
  	,465
  	,449
  	,433
  	,416
  	,400
  	,384
  	,367
  	,350
  	,333
  	,316
  	,299
  	,282
  	,265
  	,248
  	,230
  	,213
  	,195
  	,178
  	,160
  	,143
  	,125
  	,107
  	,89
  	,71
  	,54
  	,36
  	,18
  	,0
  };
  static
  {
  	int[] tanTable = {
  		0
  	,18
  	,36
  	,54
  	,72
  	,90
  	,108
  	,126
  	,144
  	,162

  	,181
  	,199
  	,218
  	,236
  	,255
  	,274
  	,294
  	,313
  	,333
  	,353

  	,373
  	,393
  	,414
  	,435
  	,456
  	,477
  	,499
  	,522
  	,544
  	,568

  	,591
  	,615
  	,640
  	,665
  	,691
  	,717
  	,744
  	,772
  	,800
  	,829

  	,859
  	,890
  	,922
  	,955
  	,989
  	,1024
  	,1060
  	,1098
  	,1137
  	,1178

  	,1220
  	,1265
  	,1311
  	,1359
  	,1409
  	,1462
  	,1518
  	,1577
  	,1639
  	,1704

  	,1774
  	,1847
  	,1926
  	,2010
  	,2100
  	,2196
  	,2300
  	,2412
  	,2534
  	,2668

  	,2813
  	,2974
  	,3152
  	,3349
  	,3571
  	,3822
  	,4107
  	,4435
  	,4818
  	,5268

  	,5807
  	,6465
  	,7286
  	,8340
  	,9743
  	,11704
  	,14644
  	,19539
  	,29324
  	,58665
    };
  }
  
  public static int cos(int angle, int scale)
  {
    // Adding 360 only once means angle must be at least -360; -361 becomes -1, angle/90 is 0 in
    // Java, and index -1 throws.
    if(angle<0) angle += 360;
    for(; angle >= 360; angle -= 360) {}
    int j = angle;
    int r;
    switch (angle/90)
    {
      case 0:
        r = cosineTable[j];
        break;
      case 1:
        // The second quadrant mirrors about 180 with the sign flipped: angle 120 reads index 60,
        // which is 512, so r is -512 and scale 100 gives -50.
        r = -cosineTable[180-j];
        break;
      case 2:
        r = -cosineTable[j-180];
        break;
      case 3:
        r = cosineTable[360-j];
        break;
      default:
        r = 0;
    }
    // The shift divides by 1024, rounding toward minus infinity: r 512 with scale 100 gives 50, and
    // r -513 with scale 100 gives -51.
    return (r*scale) >> 10;
  }
  
  public static int sin(int angle, int scale)
  {
    // Same angle rules as cos: no lower than -360.
    if (angle < 0) angle += 360;
    for(; angle >= 360; angle -= 360) {}
    int j = angle;
    int r;
    switch (angle/90)
    {
      case 0:
        // Sine reads the cosine at 90 minus the angle: 30 reads index 60, so sin(30, 100) is 50.
        r = cosineTable[90-j];
        break;
      case 1:
        r = cosineTable[j-90];
        break;
      case 2:
        r = -cosineTable[270-j];
        break;
      case 3:
        r = -cosineTable[j-270];
        break;
      default:
        r = 0;
    }
    // r*scale must fit in an int, so the magnitude of scale can be at most 2097151.
    return (r*scale) >> 10;
  }
}
