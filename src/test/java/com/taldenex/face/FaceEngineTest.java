/*
 * Runs FaceEngine on synthetic frames from TestFrames and checks detection, features, similarity,
 * RGB and IR liveness, quality, attributes, error codes and extraction from a Bitmap. Every test
 * starts with an engine initialised in initBehindRefusedLicence and released in unInit. A test
 * that releases the engine itself must initialise it again. The helpers chain calls in the order
 * the engine expects. detectFaces fills a face list, which extractFaceFeature, process and
 * imageQualityDetect then consume. Liveness and attributes are read only after process has run.
 */
package com.taldenex.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.TestFrames;
import com.taldenex.attendance.TestFrames.Face;
import com.taldenex.attendance.tools.face.MyFeaturesUtils;
import com.taldenex.face.enums.DetectFaceOrientPriority;
import com.taldenex.face.enums.DetectMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FaceEngineTest extends AppTestBase {
    /**
     * Frames are 320×240 NV21 unless a test passes another format.
     */
    static final int W = 320, H = 240, NV21 = FaceEngine.CP_PAF_NV21;
    /**
     * init gets every feature bit, so any later call in these tests may be exercised.
     */
    static final int ALL = FaceEngine.FACE_DETECT | FaceEngine.FACE_RECOGNITION | FaceEngine.AGE | FaceEngine.GENDER
            | FaceEngine.FACE3DANGLE | FaceEngine.LIVENESS | FaceEngine.IR_LIVENESS | FaceEngine.IMAGEQUALITY;
    private FaceEngine engine;

    /** The licence is refused, so every run starts behind it: init is called directly. */
    @Before
    public void initBehindRefusedLicence() {
        engine = new FaceEngine();
        assertEquals(70111, engine.active(app));
        assertEquals(0, engine.init(app, DetectMode.DETECT_MODE_VIDEO, DetectFaceOrientPriority.OP_ALL_OUT, 16, 20, ALL));
    }

    @After
    public void unInit() {
        engine.unInit();
    }

    private List<FaceInfo> detect(byte[] frame) {
        List<FaceInfo> faces = new ArrayList<>();
        // Zero means success; faces is filled in place.
        assertEquals(0, engine.detectFaces(frame, W, H, NV21, faces));
        return faces;
    }

    private FaceFeature feature(Face face) {
        byte[] frame = TestFrames.nv21(face, W, H);
        FaceFeature feature = new FaceFeature();
        // The feature comes from the first detected face, so the frame must contain at least one.
        assertEquals(0, engine.extractFaceFeature(frame, W, H, NV21, detect(frame).get(0), feature));
        return feature;
    }

    private float similarity(FaceFeature a, FaceFeature b) {
        FaceSimilar similar = new FaceSimilar();
        assertEquals(0, engine.compareFaceFeature(a, b, similar));
        return similar.getScore();
    }

    private int liveness(Face face) {
        byte[] frame = TestFrames.nv21(face, W, H);
        // process gets only the LIVENESS bit, and getLiveness then reads what that call computed.
        assertEquals(0, engine.process(frame, W, H, NV21, detect(frame), FaceEngine.LIVENESS));
        List<LivenessInfo> live = new ArrayList<>();
        assertEquals(0, engine.getLiveness(live));
        return live.get(0).getLiveness();
    }

    @Test
    public void detectsExtractsAndMatchesTwoDifferentFaces() {
        List<FaceInfo> faces = detect(TestFrames.nv21(Face.OVAL, W, H));
        assertEquals(1, faces.size());
        // The oval's box is expected at about 32% across and 75% down, that is left ≈ 102 and
        // bottom ≈ 180, within 2 px.
        assertEquals((int) (W * 0.32), faces.get(0).getRect().left, 2);
        assertEquals((int) (H * 0.75), faces.get(0).getRect().bottom, 2);
        assertTrue(detect(TestFrames.nv21(Face.NONE, W, H)).isEmpty());
        FaceFeature oval = feature(Face.OVAL), stripes = feature(Face.VERTICAL_STRIPES);
        // Two features of the same pattern must score above 0.99, and the two different patterns
        // below 0.8.
        assertTrue(similarity(oval, feature(Face.OVAL)) > 0.99f);
        assertTrue(similarity(stripes, feature(Face.VERTICAL_STRIPES)) > 0.99f);
        assertTrue(similarity(oval, stripes) < 0.8f);
        // An empty feature gives a non-zero code rather than a score.
        assertNotEquals(0, engine.compareFaceFeature(oval, new FaceFeature(), new FaceSimilar()));
    }

    @Test
    public void livenessFollowsContrastAndThreshold() {
        assertEquals(1, liveness(Face.OVAL));
        // FLAT has no contrast and must be judged not live.
        assertEquals(0, liveness(Face.FLAT));
        // With both thresholds raised to 1, even the oval fails.
        assertEquals(0, engine.setLivenessParam(new LivenessParam(1f, 1f)));
        assertEquals(0, liveness(Face.OVAL));
        // The first value 1.5 is above 1, and the call returns 2 instead of 0.
        assertEquals(2, engine.setLivenessParam(new LivenessParam(1.5f, 0.5f)));
    }

    @Test
    public void irLivenessQualityAndUnknownAttributes() {
        // The first W·H bytes of an NV21 frame are its luma plane, which is a GRAY image of the
        // same size.
        byte[] gray = new byte[W * H];
        System.arraycopy(TestFrames.nv21(Face.HORIZONTAL_STRIPES, W, H), 0, gray, 0, W * H);
        List<FaceInfo> faces = new ArrayList<>();
        assertEquals(0, engine.detectFaces(gray, W, H, FaceEngine.CP_PAF_GRAY, faces));
        assertEquals(0, engine.processIr(gray, W, H, FaceEngine.CP_PAF_GRAY, faces, FaceEngine.IR_LIVENESS));
        List<LivenessInfo> ir = new ArrayList<>();
        assertEquals(0, engine.getIrLiveness(ir));
        assertEquals(1, ir.get(0).getLiveness());
        List<Float> quality = new ArrayList<>();
        assertEquals(0, engine.imageQualityDetect(gray, W, H, FaceEngine.CP_PAF_GRAY, faces, quality));
        assertTrue(quality.get(0) > 0.5f);

        // process here ran with only the LIVENESS bit. For the attributes it did not ask for, the
        // test expects unknown age and gender and a non-zero angle status.
        liveness(Face.OVAL);
        List<AgeInfo> ages = new ArrayList<>();
        List<GenderInfo> genders = new ArrayList<>();
        List<Face3DAngle> angles = new ArrayList<>();
        assertEquals(0, engine.getAge(ages));
        assertEquals(0, engine.getGender(genders));
        assertEquals(0, engine.getFace3DAngle(angles));
        assertEquals(AgeInfo.UNKNOWN_AGE, ages.get(0).getAge());
        assertEquals(GenderInfo.UNKNOWN, genders.get(0).getGender());
        assertNotEquals(0, angles.get(0).getStatus());
        VersionInfo version = new VersionInfo();
        assertEquals(0, engine.getVersion(version));
        assertTrue(version.getVersion().contains("stand-in"));
    }

    @Test
    public void argumentChecksGiveTheirCodes() {
        byte[] frame = TestFrames.nv21(Face.OVAL, W, H);
        List<FaceInfo> faces = new ArrayList<>();
        // Format 99 gives 90126, a zero width gives 90127, and a null output list gives 2.
        assertEquals(90126, engine.detectFaces(frame, W, H, 99, faces));
        assertEquals(90127, engine.detectFaces(frame, 0, H, NV21, faces));
        assertEquals(2, engine.detectFaces(frame, W, H, NV21, null));
        // A 320×240 NV21 frame needs 320·240·3/2 = 115200 bytes. A 10-byte buffer gives 86021.
        assertEquals(86021, engine.detectFaces(new byte[10], W, H, NV21, faces));
        // detectFaces accepts GRAY, but process refuses it with the same 90126 as format 99.
        assertEquals(90126, engine.process(frame, W, H, FaceEngine.CP_PAF_GRAY, faces, FaceEngine.LIVENESS));
        assertEquals(2, engine.extractFaceFeature(frame, W, H, NV21, new FaceInfo(), new FaceFeature(new byte[8])));
        // A second init on an initialised engine gives 5. So do a second unInit and detectFaces
        // once the engine has been released.
        assertEquals(5, engine.init(app, DetectMode.DETECT_MODE_VIDEO, DetectFaceOrientPriority.OP_ALL_OUT, 16, 20, ALL));
        assertEquals(0, engine.unInit());
        assertEquals(5, engine.unInit());
        assertEquals(5, engine.detectFaces(frame, W, H, NV21, faces));
        assertEquals(2, engine.init(null, DetectMode.DETECT_MODE_VIDEO, DetectFaceOrientPriority.OP_ALL_OUT, 16, 20, ALL));
        // Re-initialised so that the @After unInit has an engine to release; the code returned
        // here is not checked.
        engine.init(app, DetectMode.DETECT_MODE_VIDEO, DetectFaceOrientPriority.OP_ALL_OUT, 16, 20, ALL);
    }

    @Test
    public void featureFromAPicture() {
        // A dark 160×120 picture with a 60×60 square of 8-px white and grey stripes at x 50–109, y
        // 30–89 serves as the face.
        Bitmap withFace = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        withFace.eraseColor(Color.rgb(30, 30, 30));
        for (int y = 30; y < 90; y++) {
            for (int x = 50; x < 110; x++) {
                withFace.setPixel(x, y, (x / 8) % 2 == 0 ? Color.WHITE : Color.GRAY);
            }
        }
        assertNotNull(MyFeaturesUtils.getFaceFeature(engine, withFace));
        Bitmap blank = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.rgb(30, 30, 30));
        // Without the square, no face is found and getFaceFeature returns null.
        assertNull(MyFeaturesUtils.getFaceFeature(engine, blank));
    }
}
