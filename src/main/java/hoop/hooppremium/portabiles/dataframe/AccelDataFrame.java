package hoop.hooppremium.portabiles.dataframe;

/**
 * A frame with accelerometer values (raw sensor counts).
 */
public interface AccelDataFrame {
    double getAccelX();

    double getAccelY();

    double getAccelZ();
}
