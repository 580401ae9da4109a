package tai.mengzhu.circle.adapter

/** WatermarkActivity's colour picker: starts empty, the activity sets the list. */
class ColorAdapter2 : ColorAdapter(emptyList())
