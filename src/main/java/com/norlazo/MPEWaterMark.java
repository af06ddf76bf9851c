/*
 * Embeds one bit in a block of 16-bit samples by splitting it into three equal thirds and
 * reshaping their energies, where a third's energy is the sum of its absolute sample values.
 * MarkAudio3 ranks the three energies into one of six orderings and nudges them until one chosen
 * gap between them outgrows the other. It then limits each change and rescales every third in
 * place through AdjustEnergy, with short fades at the third's edges. It re-measures the block and
 * decodes it exactly as CheckAudio3 does, reporting whether the bit reads back. CheckAudio3 only
 * reads; its result depends on the samples and size alone, while the three constructor values
 * steer marking only.
 */
package com.norlazo;

class MPEWaterMark {
    /**
     * Percentage of the three thirds' total energy used as the margin eSum, which the wanted gap
     * must clear during marking.
     */
    double energyPercent;
    /**
     * Bounds how far a third's energy may move: the new energy is held between energyRatio/10 and
     * 10/energyRatio times the measured one, so 5 allows 0.5x to 2x.
     */
    double energyRatio;
    /**
     * Multiplies every target energy inside AdjustEnergy, so the body of each third is scaled by
     * gainScale times target over measured energy.
     */
    double gainScale;

    public MPEWaterMark(double energyPercent, double energyRatio, double gainScale) {
        this.energyPercent = energyPercent;
        this.energyRatio = energyRatio;
        this.gainScale = gainScale;
    }

    private double fabs(double x) {
        return x > 0 ? x : -x;
    }
    /**
     * x is widened to int before negation, so -32768 yields 32768 rather than wrapping.
     */
    private  int abs(short x) {
        return x > 0 ? x : -x;
    }
    /**
     * Sums absolute sample values over buf[pos, pos+size); each sample adds 0 to 32768, and an
     * empty range gives 0.
     */
    private int CalcEnergy(short[] buf, int pos, int size)
    {
        int sum = 0;
        for(int i = pos; i < pos + size; i++)
        {
            sum += abs(buf[i]);
        }
        return sum;
    }
    /**
     * Rescales buf[pos, pos+size) in place from the measured energy toward weight*gainScale. It
     * returns 0 and leaves the samples alone when energy is below 0.001 or already within 0.001 of
     * the scaled target. Otherwise the factor ramps from 1 to weight/energy over the first 64
     * samples, holds in between and ramps back to 1 over the last 64, so the segment meets its
     * neighbours without a step. The two ramps stay apart only when size is at least 128.
     */
    private int AdjustEnergy(short[] buf, int pos, int size, double energy, double weight)
    {
        int endsize = 64;
        double eRatio;
        weight *= gainScale;
        if(energy < 0.001) {
            return 0;
        } else if (fabs(energy - weight) < 0.001) {
            return 0;
        } else {
            eRatio = weight/energy;
            for (int k = 0; k < endsize; k++) {
                // With energy 1000 and scaled weight 1200, k=0 gives 63*1000/63/1000 = 1.0 and
                // k=63 gives 63*1200/63/1000 = 1.2, the full factor.
                eRatio = (k*weight+(63-k)*energy)/63 / energy;
                int n = (int) (buf[k+pos] * eRatio);
                // Clamped before the cast to short so loud samples saturate instead of wrapping to
                // the opposite sign.
                if(n > 32760) {
                    n = 32760;
                } else if(n < -32760){
                    n = -32760;
                }
                buf[k+pos] = (short) n;
            }
            eRatio = weight/energy;
            for (int k = endsize; k < size - endsize; k++) {
                int n = (int) (buf[k+pos] * eRatio);
                if(n > 32760) {
                    n = 32760;
                } else if(n < -32760){
                    n = -32760;
                }
                buf[k+pos] = (short) n;
            }
            for (int k = size - endsize; k < size; k++) {
                // Mirror of the opening ramp: k=size-64 gives weight/energy and k=size-1 gives
                // 63*energy/63/energy = 1.
                eRatio = ((k-size+endsize)*energy+(size-1-k)*weight)/63 / energy;
                int n = (int) (buf[k+pos] * eRatio);
                if(n > 32760) {
                    n = 32760;
                } else if(n < -32760){
                    n = -32760;
                }
                buf[k+pos] = (short) n;
            }
        }
        // The last ramp factor, near 1, truncated to int; MarkAudio3 ignores it.
        return (int) eRatio;
    }

    /**
     * Writes bit into buf[0, 3*(size/3)). It returns 0 if any third has zero energy, leaving the
     * buffer untouched, 1 if the adjusted block reads back as bit, or -1 if it reads back
     * otherwise, in which case the samples stay changed.
     */
    public  int MarkAudio3(short[] buf, int size, int bit, double ratio) {
        int eb = 0;
        int cc = 0;
        double eLeft;
        double eMiddle;
        double eRight;
        double eDiff = 0;
        double eRatio = 0;
        double eSum = 0;
        double t1;
        double t2;
        double tRatio;
        int ts = 0;
        // Size 1000 gives thirds of 333 starting at 0, 333 and 666, so sample 999 is neither
        // measured nor changed.
        int size3 = size/3;
        double eLeft_new;
        double eMiddle_new;
        double eRight_new;

        eLeft = CalcEnergy(buf, 0, size3);
        eMiddle = CalcEnergy(buf, size3, size3);
        eRight = CalcEnergy(buf, size3 + size3, size3);
        // With energies 100, 200 and 300 and energyPercent 5, the margin is 600*5/100 = 30.
        eSum = (eLeft + eMiddle + eRight) * energyPercent / 100;
        // A silent third cannot be rescaled by AdjustEnergy, so such blocks are returned
        // untouched.
        if((eLeft == 0) || (eMiddle == 0) || (eRight == 0))
        {
            return 0;
        }
        // Ranking: 1 ascending L<=M<=R, 2 descending, 3 and 4 middle highest with R>=L or L>=R, 5
        // and 6 middle lowest with L>=R or R>=L. The six tests cover every ordering, so ts ends
        // between 1 and 6, and ties go to the first test that matches.
        if ((eRight >= eMiddle) && (eMiddle >= eLeft)) ts = 1;
        else if ((eLeft >= eMiddle) && (eMiddle >= eRight)) ts = 2;
        else if ((eMiddle >= eLeft) && (eMiddle >= eRight) && (eRight >= eLeft)) ts = 3;
        else if ((eMiddle >= eLeft) && (eMiddle >= eRight) && (eLeft >= eRight)) ts = 4;
        else if ((eLeft >= eMiddle) && (eRight >= eMiddle) && (eLeft >= eRight)) ts = 5;
        else if ((eLeft >= eMiddle) && (eRight >= eMiddle) && (eRight >= eLeft)) ts = 6;
        else ts = 0;
        // Working copies to be nudged; the originals stay for restoring and for the limits below.
        eLeft_new = eLeft;
        eMiddle_new = eMiddle;
        eRight_new = eRight;
        eb = bit;
        cc = 0;
        // bit 1 pushes t2 above t1 + eSum, bit 0 pushes t1 above t2 + eSum;
        // the original energies are restored when the target order is not reached
        switch(ts)
        {
            // In every case t1 is the gap the decoder calls eDiff and t2 its eRatio for the same
            // ranking. The guarded 1% steps stop a third from crossing its neighbour, so the
            // ranking, and hence the pair the decoder picks, holds.
            case 3:
                t1 = fabs(eRight_new - eLeft_new);
                t2 = fabs(eMiddle_new - eRight_new);
                tRatio = t1/t2;
                if(bit == 0)
                {
                    // Left falls 1% per pass while right rises toward middle and middle falls
                    // toward right, widening right-left and shrinking middle-right; with at most 6
                    // passes no energy moves more than about 6%.
                    while((cc < 6) && (t1 < t2 + eSum))
                    {
                        cc++;
                        eLeft_new *= 0.99;
                        if(eRight_new*1.01 < eMiddle_new)
                            eRight_new *= 1.01;
                        if(eMiddle_new*0.99 > eRight_new)
                            eMiddle_new *= 0.99;
                        // The margin is recomputed from the nudged energies on each pass, so it
                        // drifts with them.
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eRight_new - eLeft_new);
                        t2 = fabs(eMiddle_new - eRight_new);
                    }
                    // Only the plain order is tested, so a result that beats the other gap but
                    // misses the margin is kept.
                    if(t1<t2)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                else
                {
                    // Middle rises while right falls toward left and left rises toward right,
                    // widening middle-right and closing right-left.
                    while((cc < 6) && (t2 < t1 + eSum))
                    {
                        cc++;
                        eMiddle_new *= 1.01;
                        if(eRight_new*0.99 > eLeft_new)
                            eRight_new *= 0.99;
                        if(eLeft_new*1.01 < eRight_new)
                            eLeft_new *= 1.01;
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eRight_new - eLeft_new);
                        t2 = fabs(eMiddle_new - eRight_new);
                    }
                    if(t2<t1)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                break;
            // Middle highest, left at least right: the gaps are left-right and middle-left.
            case 4:
                t1 = fabs(eLeft_new - eRight_new);
                t2 = fabs(eMiddle_new - eLeft_new);
                tRatio = t1/t2;
                if(bit == 0)
                {
                    while((cc < 6) && (t1 < t2 + eSum))
                    {
                        cc++;
                        eRight_new *= 0.99;
                        if(eLeft_new*1.01 < eMiddle_new)
                            eLeft_new *= 1.01;
                        if(eMiddle_new*0.99 > eLeft_new)
                            eMiddle_new *= 0.99;
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eLeft_new - eRight_new);
                        t2 = fabs(eMiddle_new - eLeft_new);
                    }
                    if(t1<t2)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                else
                {
                    while((cc < 6) && (t2 < t1 + eSum))
                    {
                        cc++;
                        eMiddle_new *= 1.01;
                        if(eLeft_new*0.99 > eRight_new)
                            eLeft_new *= 0.99;
                        if(eRight_new*1.01 < eLeft_new)
                            eRight_new *= 1.01;
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eLeft_new - eRight_new);
                        t2 = fabs(eMiddle_new - eLeft_new);
                    }
                    if(t2<t1)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                break;
            // Middle lowest, left at least right: the gaps are middle-right and right-left.
            case 5:
                t1 = fabs(eMiddle_new - eRight_new);
                t2 = fabs(eRight_new - eLeft_new);
                tRatio = t1/t2;
                if(bit == 0)
                {
                    while((cc < 6) && (t1 < t2 + eSum))
                    {
                        cc++;
                        eMiddle_new *= 0.99;
                        if(eRight_new*1.01 < eLeft_new)
                            eRight_new = eRight_new*1.01;
                        if(eLeft_new*0.99 > eRight_new)
                            eLeft_new *= 0.99;
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eMiddle_new - eRight_new);
                        t2 = fabs(eRight_new - eLeft_new);
                    }
                    if(t1 < t2)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                else
                {
                    while((cc < 6) && (t2 < t1 + eSum))
                    {
                        cc++;
                        eLeft_new*=1.01;
                        if(eRight_new*0.99 > eMiddle_new)
                            eRight_new *= 0.99;
                        if(eMiddle_new*1.01 < eRight_new)
                            eMiddle_new = eMiddle_new*1.01;
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eMiddle_new - eRight_new);
                        t2 = fabs(eRight_new - eLeft_new);
                    }
                    if(t2<t1)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                break;
            case 1:
                t1 = fabs(eMiddle_new - eLeft_new);
                t2 = fabs(eMiddle_new - eRight_new);
                tRatio = t1/t2;
                if(bit == 0)
                {
                    while((cc < 6) && (t1 < t2 + eSum))
                    {
                        cc++;
                        eLeft_new *= 0.99;
                        if(eMiddle_new*1.01 < eRight_new)
                            eMiddle_new *= 1.01;
                        if(eRight_new*0.99 > eMiddle_new)
                            eRight_new *= 0.99;
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eMiddle_new - eLeft_new);
                        t2 = fabs(eMiddle_new - eRight_new);
                    }
                    if(t1<t2)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                else
                {
                    // Example with left 100, middle 200, right 300 and energyPercent 5: both gaps
                    // start at 100 against a margin of 30. After four passes the energies are
                    // about 104.06, 192.12 and 312.18, so t2 = 120.06 reaches t1 + eSum = 88.06 +
                    // 30.42 = 118.48 and the loop stops.
                    while((cc < 6) && (t2 < t1 + eSum))
                    {
                        cc++;
                        eRight_new *= 1.01;
                        if(eMiddle_new*0.99 > eLeft_new)
                            eMiddle_new *= 0.99;
                        if(eLeft_new*1.01 < eMiddle_new)
                            eLeft_new *= 1.01;
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eMiddle_new - eLeft_new);
                        t2 = fabs(eMiddle_new - eRight_new);
                    }
                    if(t2<t1)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                break;
            // Middle lowest, right at least left: the gaps are middle-left and right-left.
            case 6:
                t1 = fabs(eMiddle_new - eLeft_new);
                t2 = fabs(eRight_new - eLeft_new);
                tRatio = t1/t2;
                if(bit == 0)
                {
                    while((cc < 6) && (t1 < t2 + eSum))
                    {
                        cc++;
                        eMiddle_new *= 0.99;
                        if(eLeft_new*1.01 < eRight_new)
                            eLeft_new *= 1.01;
                        if(eRight_new*0.99 > eLeft_new)
                            eRight_new *= 0.99;
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eMiddle_new - eLeft_new);
                        t2 = fabs(eRight_new - eLeft_new);
                    }
                    if(t1<t2)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                else
                {
                    while((cc < 6) && (t2 < t1 + eSum))
                    {
                        cc++;
                        eRight_new *= 1.01;
                        if(eLeft_new*0.99 > eMiddle_new)
                            eLeft_new *= 0.99;
                        if(eMiddle_new*1.01 < eLeft_new)
                            eMiddle_new *= 1.01;
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eMiddle_new - eLeft_new);
                        t2  = fabs(eRight_new - eLeft_new);
                    }
                    if(t2<t1)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                break;
            // Descending: the gaps are middle-right and middle-left.
            case 2:
                t1 = fabs(eMiddle_new - eRight_new);
                t2 = fabs(eMiddle_new - eLeft_new);
                tRatio = t1/t2;
                if(bit == 0)
                {
                    while((cc < 6) && (t1 < t2 + eSum))
                    {
                        cc++;
                        eRight_new *= 0.99;
                        if(eMiddle_new*1.01 < eLeft_new)
                            eMiddle_new *= 1.01;
                        if(eLeft_new*0.99 > eMiddle_new)
                            eLeft_new *= 0.99;
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eMiddle_new - eRight_new);
                        t2 = fabs(eMiddle_new - eLeft_new);
                    }
                    if(t1<t2)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                else
                {
                    while((cc < 6) && (t2 < t1 + eSum))
                    {
                        cc++;
                        eLeft_new *= 1.01;
                        if(eMiddle_new*0.99 > eRight_new)
                            eMiddle_new *= 0.99;
                        if(eRight_new*1.01 < eMiddle_new)
                            eRight_new *= 1.01;
                        eSum = (eLeft_new + eMiddle_new + eRight_new)*energyPercent/100;
                        t1 = fabs(eMiddle_new - eRight_new);
                        t2 = fabs(eMiddle_new - eLeft_new);
                    }
                    if(t2<t1)
                    {
                        eLeft_new = eLeft;
                        eMiddle_new = eMiddle;
                        eRight_new = eRight;
                    }
                }
                break;
            default:
                break;
        }
        // Limits each third to between energyRatio/10 and 10/energyRatio times its measured
        // energy; energyRatio 5 keeps 300 within 150 to 600. The lower limits run last, so if
        // energyRatio exceeds 10 and the limits cross, each third ends at energyRatio/10 times its
        // energy.
        if(energyRatio*eRight_new > 10*eRight)
        {
            eRight_new = 10*eRight/energyRatio;
        }
        if(energyRatio*eMiddle_new > 10*eMiddle)
        {
            eMiddle_new = 10*eMiddle/energyRatio;
        }
        if(energyRatio*eLeft_new > 10*eLeft)
        {
            eLeft_new = 10*eLeft/energyRatio;
        }
        if(10*eLeft_new < energyRatio*eLeft)
        {
            eLeft_new = energyRatio*eLeft/10;
        }
        if(10*eMiddle_new < energyRatio*eMiddle)
        {
            eMiddle_new = energyRatio*eMiddle/10;
        }
        if(10*eRight_new < energyRatio*eRight)
        {
            eRight_new = energyRatio*eRight/10;
        }
        // When size3 is at least 64, each call writes only its own third, so the order of the
        // three calls does not change the result.
        AdjustEnergy(buf, size3*2, size3, eRight, eRight_new);
        AdjustEnergy(buf, size3*1, size3, eMiddle, eMiddle_new);
        AdjustEnergy(buf, size3*0, size3, eLeft, eLeft_new);
        // Re-measured because the fades, truncation, clipping at ±32760 and gainScale make the
        // real energies differ from the targets.
        eLeft = CalcEnergy(buf, 0, size3);
        eMiddle = CalcEnergy(buf, size3, size3);
        eRight = CalcEnergy(buf, size3 + size3, size3);
        eSum = (eLeft + eMiddle + eRight)*energyPercent/100;
        eDiff = fabs(eMiddle-eLeft);
        eRatio = fabs(eMiddle-eRight);


        // Ranks the adjusted block exactly as CheckAudio3 does, so the return value predicts what
        // the checker will read.
        if ((eRight >= eMiddle) && (eMiddle >= eLeft)) ts = 1;
        else if ((eLeft >= eMiddle) && (eMiddle >= eRight)) ts = 2;
        else if ((eMiddle >= eLeft) && (eMiddle >= eRight) && (eRight >= eLeft)) ts = 3;
        else if ((eMiddle >= eLeft) && (eMiddle >= eRight) && (eLeft >= eRight)) ts = 4;
        else if ((eLeft >= eMiddle) && (eRight >= eMiddle) && (eLeft >= eRight)) ts = 5;
        else if ((eLeft >= eMiddle) && (eRight >= eMiddle) && (eRight >= eLeft)) ts = 6;
        else ts = 0;
        switch(ts)
        {
            case 1:
                eDiff = fabs(eMiddle-eLeft);	// left/mid
                eRatio = fabs(eMiddle-eRight);	// mid/right
                break;
            case 2:
                eDiff = fabs(eMiddle-eRight);	// mid/right
                eRatio = fabs(eMiddle-eLeft);	// left/mid
                break;
            case 3:
                eDiff = fabs(eRight-eLeft);	// right/left
                eRatio = fabs(eMiddle-eRight);	// mid/right
                break;
            case 4:
                eDiff = fabs(eLeft-eRight);	// left/right
                eRatio = fabs(eMiddle-eLeft);	// mid/left
                break;
            case 5:
                eDiff = fabs(eMiddle-eRight);	// mid/right
                eRatio = fabs(eRight-eLeft);	// right/left
                break;
            case 6:
                eDiff = fabs(eMiddle-eLeft);	// mid/left
                eRatio = fabs(eRight-eLeft);	// right/left
                break;
        }
        // Equal gaps decode as 1, the same rule as CheckAudio3.
        if(eRatio >= eDiff) {
            eb = 1;
        } else {
            eb = 0;
        }
        if(eb == bit) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Reads the bit from buf's three thirds and returns 1 when eRatio >= eDiff, else 0. It never
     * signals failure: an all-silent block ranks as 1 with both gaps 0 and so reads as 1.
     */
    public int CheckAudio3(short[] buf, int size, double ratio) {
        int size3 = size/3;
        double eLeft, eMiddle, eRight;
        double eSum = 0;
        double eDiff = 1;
        double eRatio = 1;
        int ts = 0;
        eLeft = CalcEnergy(buf, 0, size3);
        eMiddle = CalcEnergy(buf, size3, size3);
        eRight = CalcEnergy(buf, size3 + size3, size3);
        eSum = (eLeft + eMiddle + eRight)*energyPercent/100;
        // Energies 100, 100 and 300 satisfy both test 1 and test 6 and rank as 1 because that test
        // comes first.
        if ((eRight >= eMiddle) && (eMiddle >= eLeft)) ts = 1;
        else if ((eLeft >= eMiddle) && (eMiddle >= eRight)) ts = 2;
        else if ((eMiddle >= eLeft) && (eMiddle >= eRight) && (eRight >= eLeft)) ts = 3;
        else if ((eMiddle >= eLeft) && (eMiddle >= eRight) && (eLeft >= eRight)) ts = 4;
        else if ((eLeft >= eMiddle) && (eRight >= eMiddle) && (eLeft >= eRight)) ts = 5;
        else if ((eLeft >= eMiddle) && (eRight >= eMiddle) && (eRight >= eLeft)) ts = 6;
        else ts = 0;
        // With left 100, middle 250 and right 300 (ranking 1), eDiff is 150 and eRatio 50, so the
        // block reads 0.
        switch(ts)
        {
            case 1:
                eDiff = fabs(eMiddle-eLeft);	// left/mid
                eRatio = fabs(eMiddle-eRight);	// mid/right
                break;
            case 2:
                eDiff = fabs(eMiddle-eRight);	// mid/right
                eRatio = fabs(eMiddle-eLeft);	// left/mid
                break;
            case 3:
                eDiff = fabs(eRight-eLeft);	// right/left
                eRatio = fabs(eMiddle-eRight);	// mid/right
                break;
            case 4:
                eDiff = fabs(eLeft-eRight);	// left/right
                eRatio = fabs(eMiddle-eLeft);	// mid/left
                break;
            case 5:
                eDiff = fabs(eMiddle-eRight);	// mid/right
                eRatio = fabs(eRight-eLeft);	// right/left
                break;
            case 6:
                eDiff = fabs(eMiddle-eLeft);	// mid/left
                eRatio = fabs(eRight-eLeft);	// right/left
                break;
        }
        double ratio1 = eDiff / eRatio;
        if(eRatio >= eDiff) {
            return 1;
        } else {
            return 0;
        }

    }
}
