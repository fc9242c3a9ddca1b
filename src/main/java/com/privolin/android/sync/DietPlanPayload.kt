package com.privolin.android.sync

import com.privolin.android.network.dto.MealItemDto
import kotlinx.serialization.Serializable

/** Wire shape of a meal's [MealItemDto] list. */
@Serializable
internal data class DietPlanPayload(
  val mealType: String,
  val items: List<MealItemDto>,
)
